package rhpa.searchghost;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

/**
 * Reads 16-bit mono blocks from the microphone on a thread of its own and hands each full block
 * to the listener. A recorder that can't start or a failed read is reported once and ends reading.
 */
public class AudioReader {
	public interface Listener {
		void onReadComplete(short[] buffer);
		void onReadError(int error);
	}

	private Thread m_thread;
	/**
	 * Volatile so the reader thread sees the false that stopReader writes.
	 */
	private volatile boolean m_running;

	public void startReader(final int rate, final int block, final Listener listener) {
		m_running = true;
		m_thread = new Thread(new Runnable() {
			public void run() {
				readerRun(rate, block, listener);
			}
		}, "AudioReader");
		m_thread.start();
	}

	/** Ends the reader thread and waits for it, so no block is handed on after this returns. */
	public void stopReader() {
		m_running = false;
		if (m_thread == null) return;
		try {
			m_thread.join();
		} catch (InterruptedException e) {
		}
		m_thread = null;
	}

	private void readerRun(int rate, int block, Listener listener) {
		// The size is in bytes and each sample takes two, so a block of 256 needs at least 512.
		int size = Math.max(AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT), block * 2);
		AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, rate,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
		if (record.getState() != AudioRecord.STATE_INITIALIZED) {
			record.release();
			listener.onReadError(AudioRecord.ERROR_INVALID_OPERATION);
			return;
		}
		record.startRecording();
		short[] buffer = new short[block];
		int filled = 0;
		while (m_running) {
			// A read may return fewer samples than asked for. filled carries the partial block
			// over, so only full blocks reach the listener.
			int n = record.read(buffer, filled, block - filled);
			if (n < 0) {
				listener.onReadError(n);
				break;
			}
			filled += n;
			if (filled == block) {
				// The same array is handed on every time and the next reads overwrite it, so a
				// listener that keeps it must copy it.
				listener.onReadComplete(buffer);
				filled = 0;
			}
		}
		record.stop();
		record.release();
	}
}
