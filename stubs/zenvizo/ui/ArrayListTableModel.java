// Stand-in for the maker's UI library (zenvizo.ui): a table model (rows of values).
package zenvizo.ui;

import javax.swing.table.DefaultTableModel;

public class ArrayListTableModel extends DefaultTableModel {
}
