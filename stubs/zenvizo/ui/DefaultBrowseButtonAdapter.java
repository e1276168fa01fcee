// Stand-in for the maker's UI library (zenvizo.ui): a browse button's action, choosing a file or
// directory and writing its path into a text field.
package zenvizo.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;

public class DefaultBrowseButtonAdapter implements ActionListener {

	JTextField target;
	FileFilter filter;
	String title;
	int dialogType, selectionMode;

	public DefaultBrowseButtonAdapter(JTextField target, FileFilter filter, String title, int dialogType, int selectionMode, boolean b) {
		this.target = target;
		this.filter = filter;
		this.title = title;
		this.dialogType = dialogType;
		this.selectionMode = selectionMode;
	}

	public void actionPerformed(ActionEvent e) {
		JFileChooser fc = new JFileChooser(target.getText());
		fc.setDialogTitle(title);
		fc.setDialogType(dialogType);
		fc.setFileSelectionMode(selectionMode);
		if (filter != null) fc.setFileFilter(filter);
		if (fc.showDialog(target, null) == JFileChooser.APPROVE_OPTION)
			target.setText(fc.getSelectedFile().getPath());
	}
}
