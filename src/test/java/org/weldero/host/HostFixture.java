package org.weldero.host;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.weldero.resources.ResourcesImpl;

/** Starts the host stand-in with the bundle in a temporary weldero.home, and finds its components. */
public abstract class HostFixture {

	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	protected Host host = null;

	@Before
	public void setHome() throws Exception {
		System.setProperty("weldero.home", home.getRoot().getPath());
		Files.writeString(new File(home.getRoot(), "weldero.ini").toPath(), "locale=en\n");
		ResourcesImpl.setLocale(null);
	}

	@After
	public void shutdown() throws Exception {
		if (host != null) {
			host.shutdown();
		}
		for (Window w : Window.getWindows()) {
			SwingUtilities.invokeAndWait(w::dispose);
		}
	}

	protected Host start(String mode) throws Exception {
		host = new Host(mode);
		host.start();
		waitFor(() -> find("fldName") != null);
		return host;
	}

	/** Runs on Swing's event thread and returns the result. */
	protected static <T> T edt(Callable<T> work) throws Exception {
		AtomicReference<T> result = new AtomicReference<T>();
		AtomicReference<Exception> error = new AtomicReference<Exception>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(work.call());
			}
			catch (Exception e) {
				error.set(e);
			}
		});
		if (error.get() != null) {
			throw error.get();
		}
		return result.get();
	}

	/** Waits up to ten seconds for the condition, checked on Swing's event thread. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!Boolean.TRUE.equals(edt(condition))) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(50);
		}
	}

	protected static Component find(Container root, Predicate<Component> test) {
		for (Component c : root.getComponents()) {
			if (test.test(c)) {
				return c;
			}
			if (c instanceof Container) {
				Component found = find((Container)c, test);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** A showing component of any window that matches. */
	protected static Component find(Predicate<Component> test) {
		for (Window w : Window.getWindows()) {
			Component found = w.isShowing() ? find(w, test) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	protected static <T extends Component> T find(String name) {
		return (T)find(c -> name.equals(c.getName()) && c.isShowing());
	}

	protected static AbstractButton button(String text) {
		return (AbstractButton)find(c -> c instanceof AbstractButton && ((AbstractButton)c).getText() != null
				&& ((AbstractButton)c).getText().endsWith(text) && c.isShowing());
	}

	/** Clicks the button later, so that a modal option pane it opens does not block the caller. */
	protected static void click(String text) throws Exception {
		AbstractButton b = edt(() -> button(text));
		SwingUtilities.invokeLater(b::doClick);
	}

	/** Waits for an option pane, answers it with the button of this text, and returns its message. */
	protected static String answer(String text) throws Exception {
		AtomicReference<JDialog> dialog = new AtomicReference<JDialog>();
		waitFor(() -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing() && find((JDialog)w, c -> c instanceof JOptionPane) != null) {
					dialog.set((JDialog)w);
				}
			}
			return dialog.get() != null;
		});
		return edt(() -> {
			JOptionPane pane = (JOptionPane)find(dialog.get(), c -> c instanceof JOptionPane);
			((AbstractButton)find(dialog.get(), c -> c instanceof AbstractButton && ((AbstractButton)c).getText().endsWith(text))).doClick();
			return pane.getMessage().toString();
		});
	}
}
