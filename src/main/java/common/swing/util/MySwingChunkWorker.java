/*
 * Runs a task on a SwingWorker and delivers its results through optional handlers set by chaining.
 * exec gives the task body a consumer that publishes intermediate values; SwingWorker batches them
 * and process hands each batch to the chunk processor. When the task ends, done passes the result
 * to the success handler or the failure to the failure handler, then runs the done handler. A
 * cancelled worker runs none of these.
 */
package common.swing.util;

import common.base.ExceptionalFunction;
import common.base.ExceptionalSupplier;
import common.base.util.Log;
import common.swing.component.MyButton;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;

public abstract class MySwingChunkWorker<T, V> extends javax.swing.SwingWorker<T, V> implements ProgressListener {
	protected Optional<Consumer<T>> successHandler = Optional.empty();
	/**
	 * Failures are logged unless onFailure replaces this.
	 */
	protected Optional<Consumer<Exception>> failureHandler = Optional.of(Log::write);
	protected Optional<Runnable> doneHandler = Optional.empty();
	protected Optional<ExceptionalSupplier<T>> task = Optional.empty();
	private Optional<Consumer<List<V>>> chunksProcessor = Optional.empty();

	/**
	 * execute is queued on the event thread, so handlers chained onto the returned worker during
	 * the same event are set before the task starts.
	 */
	public static <T, V> MySwingChunkWorker<T, V> exec(ExceptionalFunction<Consumer<V>, T> code) {
		MySwingChunkWorker<T, V> worker = new MySwingChunkWorker<T, V>() {
			@Override
			protected T doInBackground() throws Exception {
				return code.apply(this::publish);
			}

			@Override
			public void updateProgress(int value) {
			}
		};
		SwingUtilities.invokeLater(worker::execute);
		return worker;
	}

	@Override
	protected void process(List<V> chunks) {
		chunksProcessor.ifPresent(process -> process.accept(chunks));
	}

	public MySwingChunkWorker<T, V> onProcessing(Consumer<List<V>> acceptor) {
		chunksProcessor = Optional.of(acceptor);
		return this;
	}

	/**
	 * Keeps only the newest value of each batch and replaces any earlier processor. If 10, 20 and
	 * 30 arrive in one batch, the acceptor gets 30; an empty batch is skipped.
	 */
	public MySwingChunkWorker<T, V> onProcessingLast(Consumer<V> acceptor) {
		onProcessing(chunks -> {
			if (!chunks.isEmpty()) {
				acceptor.accept(lastOf(chunks));
			}
		});
		return this;
	}

	private <E> E lastOf(List<E> list) {
		return list.get(list.size() - 1);
	}

	/**
	 * The cast only changes the static type for chaining; choosing an R the worker is not fails at
	 * the call site.
	 */
	@SuppressWarnings("unchecked")
	public <R extends MySwingChunkWorker<T, V>> R onSuccess(Consumer<T> handler) {
		successHandler = Optional.of(handler);
		return (R)this;
	}

	@SuppressWarnings("unchecked")
	public MySwingChunkWorker<Void, V> onSuccessRun(Runnable handler) {
		successHandler = Optional.of(param -> handler.run());
		return (MySwingChunkWorker<Void, V>)this;
	}

	@SuppressWarnings("unchecked")
	public <R extends MySwingChunkWorker<T, V>> R onFailure(Consumer<Exception> handler) {
		failureHandler = Optional.of(handler);
		return (R)this;
	}

	@SuppressWarnings("unchecked")
	public <R extends MySwingChunkWorker<T, V>> R onDone(Runnable handler) {
		doneHandler = Optional.of(handler);
		return (R)this;
	}

	/**
	 * An interrupted get leaves result null and no error, so the success handler then receives
	 * null. A task failure reaches the failure handler wrapped in an ExecutionException.
	 */
	@Override
	protected void done() {
		if (isCancelled()) {
			return;
		}

		T result = null;
		ExecutionException e = null;
		try {
			result = get();
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		} catch (ExecutionException e1) {
			e = e1;
		}
		if (e == null) {
			T param = result;
			successHandler.ifPresent(h -> h.accept(param));
		} else {
			ExecutionException param = e;
			failureHandler.ifPresent(h -> h.accept(param));
		}
		doneHandler.ifPresent(Runnable::run);
	}

	@SuppressWarnings("unchecked")
	public <R extends MySwingChunkWorker<T, V>> R interruptWith(MyButton button, Consumer<Boolean> interruptionCallback) {
		button.onClick(() -> interruptionCallback.accept(cancel(true)));
		return (R)this;
	}
}
