import java.io.OutputStream;

import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Display;

/**
 * An OutputStream that appends what is written to a StyledText, so a PrintStream on it shows
 * System.out in the console. Writes from other threads are handed to the UI thread; once the
 * console is disposed, output is dropped.
 */
class TextStream extends OutputStream {
	private final StyledText text;

	public TextStream(StyledText text) {
		this.text = text;
	}

	public void write(int b) {
		write(new byte[] {(byte)b}, 0, 1);
	}

	public void write(byte[] b, int off, int len) {
		final String s = new String(b, off, len);
		// Checked before getDisplay, which throws on a disposed widget.
		if (text.isDisposed()) return;
		Display display = text.getDisplay();
		Runnable append = new Runnable() {
			public void run() {
				// Checked again because the console can be disposed after the append is queued and
				// before it runs.
				if (!text.isDisposed()) text.append(s);
			}
		};
		// On the UI thread the text is appended at once, so it is shown before println returns.
		if (display.getThread() == Thread.currentThread()) append.run();
		else display.asyncExec(append);
	}
}
