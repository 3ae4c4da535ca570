/*
 * Drives the window through its components, just as a user would, with the shipped root. It
 * selects StubExe, fills in the cover, message and output fields, and then presses Start with no
 * action chosen, again after choosing Embed, and once more after choosing Detect on the marked
 * file. All three messages must appear in order in the first text area. Component lookups go
 * through find, and clicks run on the event thread through click.
 */
package de.fraunhofer.sit.watermarking.algorithmmanager.gui;

import static org.junit.Assert.assertEquals;

import de.fraunhofer.sit.watermarking.algorithmmanager.ShippedRoot;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The window's form, driven through its components; it needs a display and is skipped without one.
 */
public class AlgorithmManagerViewTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void embedsAndDetectsFromTheForm() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		AlgorithmManagerModel model = new AlgorithmManagerModel();
		AlgorithmManagerView view = new AlgorithmManagerView(model);
		new GUIController(model).initAlgorithmManagerRoot(ShippedRoot.path());
		// Selection happens on the event thread and waits for it, so the form has updated before
		// its fields are filled in.
		SwingUtilities.invokeAndWait(() -> find(view, JComboBox.class).get(0).setSelectedItem("StubExe"));
		// Fields are taken in depth-first component order: cover, message and output file.
		List<JTextField> fields = find(view, JTextField.class);
		File marked = new File(folder.getRoot(), "marked.raw");
		fields.get(0).setText(ShippedRoot.writeCover(folder.newFile("cover.raw"), 500).toURI().toString());
		fields.get(1).setText(ShippedRoot.MESSAGE);
		fields.get(2).setText(marked.toURI().toString());

		// Pressed before any action is chosen, which produces the first line of the expected text.
		click(view, "Start");
		click(view, "Embed");
		click(view, "Start");
		fields.get(0).setText(marked.toURI().toString());
		click(view, "Detect");
		click(view, "Start");
		// An empty task queued behind the clicks; waiting for it lets work they posted to the
		// event thread finish before the text area is read.
		SwingUtilities.invokeAndWait(() -> {
		});
		assertEquals("Please choose whether to embed or to detect.\nWatermarked file written to: " + marked.toURI() + "\nWatermark found: "
				+ ShippedRoot.MESSAGE + " (text) {}\n", find(view, JTextArea.class).get(0).getText());
		view.dispose();
	}

	private static void click(Container view, String text) throws Exception {
		for (AbstractButton button : find(view, AbstractButton.class)) {
			// Every button with this label is clicked, in component order.
			if (button.getText().equals(text)) {
				SwingUtilities.invokeAndWait(button::doClick);
			}
		}
	}

	/**
	 * Depth-first search; a component that matches is collected and its own children are not
	 * searched.
	 */
	private static <T> List<T> find(Container container, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component component : container.getComponents()) {
			if (type.isInstance(component)) {
				found.add(type.cast(component));
			} else if (component instanceof Container) {
				found.addAll(find((Container) component, type));
			}
		}
		return found;
	}
}
