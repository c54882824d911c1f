/*
 * Adds progress and status events, subclass hooks and two listener styles to the chunk worker,
 * without chunk output. create followed by run runs a task supplied later; the exec variants run a
 * supplier or a runnable at once. done runs in a fixed order: done hook, then successfully or
 * failed with the matching handler, finished, done handler, then the old-style listener and the
 * result listener. Each listener is cleared after use, and a cancelled worker skips all of these.
 */
package common.swing.util;

import common.base.ExceptionalRunnable;
import common.base.ExceptionalSupplier;

import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;

/**
 * Background thread worker
 */
public abstract class MySwingWorker<T> extends MySwingChunkWorker<T, Void> {
	@FunctionalInterface
	public static interface PropertyChangeSupplier {
		void propertyChanged(String property, Object oldValue, Object newValue);
	}

	public static <T> MySwingWorker<T> create() {
		return new MySwingWorker<T>() {
			@Override
			protected T doInBackground() throws Exception {
				// With no task set, the worker finishes with a null result.
				return task.isPresent() ? task.get().get() : null;
			}
		};
	}

	/**
	 * A SwingWorker runs doInBackground at most once, so calling run again only replaces the
	 * stored task.
	 */
	public MySwingWorker<T> run(ExceptionalSupplier<T> task) {
		this.task = Optional.of(task);
		SwingUtilities.invokeLater(this::execute);
		return this;
	}

	public static <T> MySwingWorker<T> exec(ExceptionalSupplier<T> body) {
		var worker = new MySwingWorker<T>() {
			@Override
			protected T doInBackground() throws Exception {
				return body.get();
			}
		};
		SwingUtilities.invokeLater(worker::execute);
		return worker;
	}

	/**
	 * The result is always null, so success handlers receive null.
	 */
	public static MySwingWorker<Void> exec(ExceptionalRunnable body) {
		var worker = new MySwingWorker<Void>() {
			@Override
			protected Void doInBackground() throws Exception {
				body.run();
				return null;
			}
		};
		SwingUtilities.invokeLater(worker::execute);
		return worker;
	}

	@SuppressWarnings("unchecked")
	public <R extends MySwingWorker<T>> R onPropertyChange(PropertyChangeSupplier acceptor) {
		addPropertyChangeListener(evt -> acceptor.propertyChanged(evt.getPropertyName(), evt.getOldValue(), evt.getNewValue()));
		return (R)this;
	}

	@Override
	@SuppressWarnings("unchecked")
	public MySwingWorker<Void> onSuccessRun(Runnable handler) {
		successHandler = Optional.of(param -> handler.run());
		return (MySwingWorker<Void>)this;
	}

	/**
	 * Only an Optional result holding a value reaches the handler: Optional.of(5) calls it with 5,
	 * while an empty Optional or any other result is ignored.
	 */
	@SuppressWarnings({"unchecked"})
	public <R extends MySwingWorker<T>, V> R onSuccessOpt(Consumer<V> handler) {
		return onSuccess(param -> {
			if (param instanceof Optional) {
				((Optional)param).ifPresent(value -> handler.accept((V)value));
			}
		});
	}

	/**
	 * SwingWorker accepts only progress from 0 to 100 and may merge quick updates into one
	 * "progress" event.
	 */
	@Override
	public void updateProgress(int value) {
		setProgress(value);
	}

	public MySwingWorker<T> onProgress(Consumer<Integer> acceptor) {
		onPropertyChange((property, oldValue, newValue) -> {
			if ("progress".equals(property) && newValue instanceof Integer) {
				acceptor.accept((Integer)newValue);
			}
		});
		return this;
	}

	private OldResultListener<T> oldResultListener;
	private ResultListener<T> resultListener;
	private volatile String status;

	public MySwingWorker<T> setOldResultListener(OldResultListener<T> resultListener) {
		this.oldResultListener = resultListener;
		return this;
	}

	public MySwingWorker<T> setResultListener(ResultListener<T> resultListener) {
		this.resultListener =  resultListener;
		return this;
	}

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
		} catch (ExecutionException ex) {
			e = ex;
		}
		done(result, e);
		if (e == null) {
			successfully(result);

			T param = result;
			successHandler.ifPresent(successHandler -> successHandler.accept(param));
		} else {
			failed(e);

			ExecutionException param2 = e;
			failureHandler.ifPresent(h -> h.accept(param2));
		}
		finished();
		doneHandler.ifPresent(Runnable::run);
		// Clearing the listeners after they run means they are called at most once and are no
		// longer referenced.
		if (oldResultListener != null) {
			oldResultListener.done(result, e);
			oldResultListener = null;
		}
		if (resultListener != null) {
			if (e == null) {
				resultListener.succeeded(result);
			} else {
				resultListener.failed(e);
			}
			resultListener = null;
		}
	}

	public String getStartMessage() {
		return null;
	}

	protected void done(T result, Exception e) {
		// Default does nothing
	}

	protected void successfully(T result) {
		// Default does nothing
	}

	protected void failed(Exception e) {
		// Default does nothing
	}

	protected void finished() {
		// Default does nothing
	}

	/**
	 * The field is volatile because the background task may set it; listeners see the change as a
	 * "status" property event.
	 */
	protected void setStatus(String status) {
		var oldStatus = this.status;
		this.status = status;
		firePropertyChange("status", oldStatus, status);
	}
}
