/*
 * Tests MySwingWorker and MySwingChunkWorker when they are started from the test thread. A result
 * reaches onSuccess and then the ResultListener, both on the event thread. A failure reaches
 * onFailure wrapped in another exception, and onDone runs after it. With no failure handler, the
 * failure is logged through the java.util.logging logger named after common.base.util.Log. Chunks
 * arrive in order, and an interrupt button cancels the work. await caps each wait at ten seconds,
 * so a lost callback fails the test instead of hanging it.
 */
package common.swing.util;

import static org.junit.jupiter.api.Assertions.*;

import common.base.util.Log;
import common.swing.component.MyButton;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class MySwingWorkerTest {
	private static <T> T await(CompletableFuture<T> future) throws Exception {
		return future.get(10, TimeUnit.SECONDS);
	}

	@Test
	void resultReachesHandlersAndListenerOnSwingThreadInOrder() throws Exception {
		List<String> events = new ArrayList<>();
		CompletableFuture<Boolean> finished = new CompletableFuture<>();
		// The task returns -1 on the event thread, so 42 proves that it ran on another thread.
		MySwingWorker.<Integer>create().run(() -> SwingUtilities.isEventDispatchThread() ? -1 : 42)
				.setResultListener(new ResultListener<>() {
					public void succeeded(Integer result) {
						events.add("listener " + result);
						finished.complete(SwingUtilities.isEventDispatchThread());
					}

					public void failed(Exception e) {
						finished.completeExceptionally(e);
					}
				}).onSuccess(result -> events.add("success " + result));
		assertTrue(await(finished));
		// onSuccess, though registered after the listener, runs first.
		assertEquals(List.of("success 42", "listener 42"), events);
	}

	@Test
	void failureGoesToHandlerThenDone() throws Exception {
		CompletableFuture<Throwable> failure = new CompletableFuture<>();
		CompletableFuture<Boolean> done = new CompletableFuture<>();
		MySwingWorker.exec(() -> {
			throw new IllegalStateException("нет связи");
		}).onFailure(e -> failure.complete(e.getCause())).onDone(() -> done.complete(failure.isDone()));
		assertEquals("нет связи", await(failure).getMessage());
		assertTrue(await(done));
	}

	@Test
	void failureWithoutHandlerIsLogged() throws Exception {
		CompletableFuture<LogRecord> logged = new CompletableFuture<>();
		Handler handler = new Handler() {
			public void publish(LogRecord record) {
				logged.complete(record);
			}

			public void flush() {
			}

			public void close() {
			}
		};
		// Listens on the logger named after Log; the finally block removes the handler so that
		// other tests do not feed it.
		Logger logger = Logger.getLogger(Log.class.getName());
		logger.addHandler(handler);
		try {
			MySwingWorker.exec(() -> {
				throw new IllegalStateException("сбой");
			});
			// The logged throwable wraps the task's exception, which is its cause.
			assertEquals("сбой", await(logged).getThrown().getCause().getMessage());
		} finally {
			logger.removeHandler(handler);
		}
	}

	@Test
	void chunksArriveInOrder() throws Exception {
		List<Integer> received = new ArrayList<>();
		CompletableFuture<List<Integer>> result = new CompletableFuture<>();
		MySwingChunkWorker.<String, Integer>exec(publish -> {
			for (int i = 1; i <= 50; i++) {
				publish.accept(i);
			}
			return "ok";
		}).onProcessing(received::addAll).onDone(() -> SwingUtilities.invokeLater(() -> result.complete(received)));
		List<Integer> expected = new ArrayList<>();
		for (int i = 1; i <= 50; i++) {
			expected.add(i);
		}
		assertEquals(expected, await(result));
	}

	@Test
	void interruptButtonCancelsWork() throws Exception {
		MyButton stop = new MyButton();
		CountDownLatch started = new CountDownLatch(1);
		CompletableFuture<Boolean> callback = new CompletableFuture<>();
		CompletableFuture<Boolean> succeeded = new CompletableFuture<>();
		MySwingChunkWorker<String, Integer> worker = MySwingChunkWorker.<String, Integer>exec(publish -> {
			started.countDown();
			Thread.sleep(10_000);
			return "ok";
		}).onSuccess(r -> succeeded.complete(true));
		// interruptWith is attached after exec has started the work.
		worker.interruptWith(stop, callback::complete);
		assertTrue(started.await(10, TimeUnit.SECONDS));
		SwingUtilities.invokeAndWait(stop::doClick);
		assertTrue(await(callback));
		assertTrue(worker.isCancelled());
		// The pause gives a late onSuccess time to run before the test asserts that it did not.
		Thread.sleep(200);
		assertFalse(succeeded.isDone());
	}
}
