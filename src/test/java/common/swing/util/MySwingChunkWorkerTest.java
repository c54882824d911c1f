/*
 * Checks MySwingChunkWorker. Chunks published by the work reach onProcessing in order, and the
 * result reaches onSuccess. A button given to interruptWith cancels running work, and onSuccess
 * then never runs. Each worker is started on the event thread through invokeAndWait.
 */
package common.swing.util;

import static org.junit.jupiter.api.Assertions.*;

import common.swing.component.MyButton;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class MySwingChunkWorkerTest {

	@Test
	void chunksArriveInOrderBeforeTheResult() throws Exception {
		List<Integer> received = new ArrayList<>();
		CompletableFuture<String> result = new CompletableFuture<>();
		SwingUtilities.invokeAndWait(() -> MySwingChunkWorker.<String, Integer>exec(publish -> {
			for (int i = 1; i <= 5; i++)
				publish.accept(i);
			return "done";
		}).onProcessing(received::addAll).onSuccess(result::complete));
		assertEquals("done", result.get(10, TimeUnit.SECONDS));
		// received is read on the event thread after the result has arrived.
		SwingUtilities.invokeAndWait(() -> assertEquals(List.of(1, 2, 3, 4, 5), received));
	}

	@Test
	void interruptButtonCancelsTheWork() throws Exception {
		MyButton stop = new MyButton();
		CountDownLatch started = new CountDownLatch(1);
		CompletableFuture<Boolean> interrupted = new CompletableFuture<>();
		CompletableFuture<Boolean> successRan = new CompletableFuture<>();
		// The list carries the worker out of the lambda that runs on the event thread.
		List<MySwingChunkWorker<String, Integer>> worker = new ArrayList<>();
		SwingUtilities.invokeAndWait(() -> worker.add(MySwingChunkWorker.<String, Integer>exec(publish -> {
			started.countDown();
			// The long sleep keeps the work running until the button interrupts it.
			Thread.sleep(30_000);
			return "late";
		}).onSuccess(value -> successRan.complete(true)).interruptWith(stop, interrupted::complete)));
		assertTrue(started.await(10, TimeUnit.SECONDS));
		SwingUtilities.invokeAndWait(stop::doClick);
		assertTrue(interrupted.get(10, TimeUnit.SECONDS));
		assertTrue(worker.get(0).isCancelled());
		// The pause gives a late onSuccess time to run before the test asserts that it never did.
		Thread.sleep(200);
		assertFalse(successRan.isDone());
	}
}
