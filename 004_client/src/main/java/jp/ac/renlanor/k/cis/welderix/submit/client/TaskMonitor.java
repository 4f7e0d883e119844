package jp.ac.renlanor.k.cis.welderix.submit.client;

import java.io.Closeable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * タスクの進捗状況を監視するためのクラスです．
 * 長時間に渡るような処理は，引数に TaskMonitor を取るようにします．
 * <p>
 * open() で開始し，doing() と processed() で進捗を伝え，
 * 例外が発生した場合も含めて最後に必ず close() を呼び出します．
 * 停止指示は requestCancel() で出し，処理側は
 * TaskCanceledException.raiseIfRequested() で確認します．
 * </p>
 */
public interface TaskMonitor extends Closeable {
	
	/**
	 * タスクを開始します．
	 * @param totalTickCount 予想される進捗状況の最大値．
	 */
	void open(int totalTickCount);
	/**
	 * タスクを終了します．
	 */
	@Override
	void close();
	
	/**
	 * 現在行っている処理を示します．
	 * @param summary 処理の概要を示す文字列．
	 */
	void doing(String summary);
	/**
	 * 処理が指定された tick 数だけ進んだことを示します．
	 * @param tick tick 数．
	 */
	void processed(int tick);

	/**
	 * 内部タスク用に，もう一つ進捗管理モニタを開きます．
	 * @param tickGuess このサブタスクに割り当てる tick 数の目安．
	 * @return サブタスク用のモニタ
	 */
	TaskMonitor subTask(int tickGuess);
	
	/**
	 * The cancel flag is independent of the open/close state, so it may be set before open() or
	 * after close().
	 */
	void requestCancel();
	boolean isCancelRequested();
	
	
	/**
	 * 何も表示しないモニタです．
	 * <ul>
	 * <li>Null は simple state machine を実装し，呼び出し順序のみを検査します．</li>
	 * </ul>
	 *
	 */
	class Null implements TaskMonitor {
		/**
		 * Each transition happens once: INIT→OPENED→CLOSED. compareAndSet makes a second open() or
		 * close() throw, even between threads, and a closed instance cannot be reopened.
		 */
		private AtomicReference<State> state = new AtomicReference<State>(State.INIT);
		private AtomicBoolean cancelRequested = new AtomicBoolean(false);
		
		// 内部状態を表すための型です．
		private enum State { INIT, OPENED, CLOSED }
		
		@Override
		public void open(int totalTickCount) {
			// Callers such as submit() call open(), so a Null passed in must still be in INIT.
			if(this.state.compareAndSet(State.INIT, State.OPENED) == false) {
				throw new IllegalStateException(this.state.toString());
			}
		}

		@Override
		public void close() {
			if(this.state.compareAndSet(State.OPENED, State.CLOSED) == false) {
				throw new IllegalStateException(state.toString());
			}
		}

		@Override
		public void doing(String taskSummary) {
			if(this.state.get() != State.OPENED) {
				throw new IllegalStateException(this.state.toString());
			}
		}

		@Override
		public void processed(int tick) {
			if(this.state.get() != State.OPENED) {
				throw new IllegalStateException(this.state.toString());
			}
		}
		
		@Override
		public TaskMonitor subTask(int tickGuess) {
			if(this.state.get() != State.OPENED) {
				throw new IllegalStateException(this.state.toString());
			}
			// The returned monitor has its own state and its own cancel flag. A cancel requested
			// on this parent is not seen through the subtask.
			return new TaskMonitor.Null();
		}

		@Override
		public boolean isCancelRequested() {
			return this.cancelRequested.get();
		}

		@Override
		public void requestCancel() {
			this.cancelRequested.set(true);
		}

	}
}
