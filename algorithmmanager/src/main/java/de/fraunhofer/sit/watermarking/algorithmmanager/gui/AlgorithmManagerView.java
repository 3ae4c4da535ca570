/*
 * Builds the Swing window that collects the algorithm, the action, the cover and output URIs, the
 * message and the key, and hands them to a GUIController created on the model. The window
 * registers as the model's observer, so results come back through update(). A List replaces the
 * algorithm choices, and any other argument is appended to the text area as one line.
 */
package de.fraunhofer.sit.watermarking.algorithmmanager.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.net.URI;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.TreeMap;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * The window: choose the algorithm root and an algorithm, fill in the form, embed or detect. Each
 * notification of the model is shown in a text area.
 */
@SuppressWarnings("deprecation")
public class AlgorithmManagerView extends JFrame implements Observer {

	private static final long serialVersionUID = 2398764512378640912L;

	private final GUIController guiController;
	private final JComboBox<String> algorithms = new JComboBox<String>();
	private final JRadioButton embed = new JRadioButton(GUIMessages.getString("AlgorithmManagerView.Embed"));
	private final JRadioButton detect = new JRadioButton(GUIMessages.getString("AlgorithmManagerView.Detect"));
	private final JTextField cover = new JTextField(30);
	private final JTextField watermarkMessage = new JTextField(30);
	private final JTextField coverWatermarked = new JTextField(30);
	private final JTextField key = new JTextField(30);
	private final JTextArea notifications = new JTextArea(8, 50);

	public AlgorithmManagerView(AlgorithmManagerModel model) {
		super(GUIMessages.getString("AlgorithmManagerView.Title"));
		guiController = new GUIController(model);
		// Registering here, before any button can be pressed, ensures that the first algorithm
		// list and all notifications reach this window.
		model.addObserver(this);

		JPanel form = new JPanel(new GridBagLayout());
		JButton root = new JButton(GUIMessages.getString("AlgorithmManagerView.Root"));
		root.addActionListener(e -> guiController.selectAlgorithmRootDialog(this));
		// Row 0 gets no browse button because addRow skips a null third component.
		addRow(form, 0, root, algorithms, null);
		// The group makes the two choices exclusive. Neither is selected at start, and in that
		// case no action entry is sent.
		ButtonGroup action = new ButtonGroup();
		action.add(embed);
		action.add(detect);
		JPanel actions = new JPanel();
		actions.add(embed);
		actions.add(detect);
		addRow(form, 1, new JLabel(), actions, null);
		addRow(form, 2, new JLabel(GUIMessages.getString("AlgorithmManagerView.Cover")), cover, browseButton(cover));
		addRow(form, 3, new JLabel(GUIMessages.getString("AlgorithmManagerView.WatermarkMessage")), watermarkMessage, null);
		addRow(form, 4, new JLabel(GUIMessages.getString("AlgorithmManagerView.CoverWatermarked")), coverWatermarked,
				browseButton(coverWatermarked));
		addRow(form, 5, new JLabel(GUIMessages.getString("AlgorithmManagerView.Key")), key, null);
		JButton start = new JButton(GUIMessages.getString("AlgorithmManagerView.Start"));
		start.addActionListener(e -> startWatermarkingProcess());
		addRow(form, 6, new JLabel(), start, null);

		notifications.setEditable(false);
		getContentPane().add(form, BorderLayout.NORTH);
		getContentPane().add(new JScrollPane(notifications), BorderLayout.CENTER);
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		pack();
	}

	/**
	 * The constraints are reused with gridx left RELATIVE, so each add takes the next column of
	 * the same row.
	 */
	private static void addRow(JPanel form, int row, Component label, Component field, Component button) {
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.gridy = row;
		constraints.insets = new Insets(2, 4, 2, 4);
		constraints.anchor = GridBagConstraints.WEST;
		form.add(label, constraints);
		// These are set only after the label is added, so only the field stretches with the
		// window. The button resets both values.
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.weightx = 1;
		form.add(field, constraints);
		if (button != null) {
			constraints.fill = GridBagConstraints.NONE;
			constraints.weightx = 0;
			form.add(button, constraints);
		}
	}

	/**
	 * A button that puts the URI of the chosen file into the field; leaving the field checks the
	 * URI.
	 */
	private JButton browseButton(JTextField field) {
		// Whatever the field holds is checked each time focus leaves it, so typed URIs are checked
		// as well as chosen ones.
		field.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				guiController.checkMedium(field.getText());
			}
		});
		JButton browse = new JButton(GUIMessages.getString("AlgorithmManagerView.Browse"));
		browse.addActionListener(e -> {
			URI[] media = guiController.selectMedia(this, false, false);
			if (media != null) {
				// A null result means nothing was chosen; otherwise only the first URI is used.
				field.setText(media[0].toString());
			}
		});
		return browse;
	}

	private void startWatermarkingProcess() {
		TreeMap<String, String> parameters = new TreeMap<String, String>();
		if (embed.isSelected()) {
			parameters.put("action", "embed");
		} else if (detect.isSelected()) {
			parameters.put("action", "detect");
		}
		Object algorithm = algorithms.getSelectedItem();
		// An empty combo box returns null, which is sent as an empty name.
		parameters.put("algorithm", algorithm == null ? "" : algorithm.toString());
		parameters.put("cover", cover.getText());
		parameters.put("watermarkMessage", watermarkMessage.getText());
		parameters.put("cover_wm", coverWatermarked.getText());
		parameters.put("key", key.getText());
		// The window has no fields for extra configuration, so the additional parameters are
		// always empty.
		guiController.startWatermarkingProcess(parameters, new TreeMap<String, String>());
	}

	@Override
	public void update(Observable observable, Object argument) {
		// Posting to the event dispatch thread keeps Swing access there, whichever thread the
		// model notifies from.
		SwingUtilities.invokeLater(() -> {
			if (argument instanceof List) {
				// The new list replaces all earlier choices. An empty list, which the model sends
				// when there is no valid root, empties the box.
				algorithms.removeAllItems();
				for (Object algorithmName : (List<?>) argument) {
					algorithms.addItem(algorithmName.toString());
				}
			} else {
				notifications.append(argument + "\n");
			}
		});
	}
}
