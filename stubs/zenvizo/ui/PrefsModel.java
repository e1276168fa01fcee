// Stand-in for the maker's UI library (zenvizo.ui): the install wizard's data model, a map of
// properties whose changes are sent to PropertyChangeListeners.
package zenvizo.ui;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Hashtable;

public class PrefsModel {

	Hashtable<Object, Object> data = new Hashtable<Object, Object>();
	PropertyChangeSupport pcs = new PropertyChangeSupport(this);

	public Object getVolatileProperty(String key) {
		return data.get(key);
	}

	public void setVolatileProperty(String key, Object value) {
		Object old = value == null ? data.remove(key) : data.put(key, value);
		pcs.firePropertyChange(key, old, value);
	}

	// the model works on the given map itself, so the caller sees every later change
	@SuppressWarnings("unchecked")
	public void setVolatileData(Hashtable data) {
		this.data = data;
	}

	public void addPropertyChangeListener(PropertyChangeListener l) {
		pcs.addPropertyChangeListener(l);
	}
}
