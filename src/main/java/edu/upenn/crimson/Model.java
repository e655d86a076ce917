/*
 * Model is a named record holding notes and details. On construction it registers itself with
 * ObjectHandles. Unless told otherwise, each constructor call and each setter persists the whole
 * model through Models.save.
 */
package edu.upenn.crimson;

import edu.upenn.crimson.io.Models;

public class Model implements Cloneable {

    private String id = "";
    private String notes = "";
    private String details = "";

    public Model(String id) {
		this(id, true);
    }

    public Model(String id, boolean withSave) {
        // An empty id gets a random "M_" id, and a taken id gets a random id prefixed with it plus
        // "_". The stored id is trimmed and upper-cased, so the id is trimmed before it is tested.
        if(CrimsonUtils.isEmpty(id)) {
            id = ObjectHandles.randomModelID("M_");
        } else if(ObjectHandles.containsModel(id.trim())) {
            id = ObjectHandles.randomModelID(id.trim() + "_");
        }
		// The model is registered before it is saved, so it is already known to ObjectHandles when
		// Models.save runs.
		this.id = id.trim ().toUpperCase ();
        ObjectHandles.addModel(this);

		if (withSave) {
			Models.save(this);
		}
    }


		public String getID() {
        return id;
    }

    public void setNotes(String notes) {
		setNotes(notes, true);
    }
	public void setNotes(String notes, boolean withSave) {
        this.notes = notes;
		if (withSave) {
			Models.save(this);
		}
    }
    public String getNotes() {
        return notes;
    }

    public void setDetails(String details) {
        setDetails(details, true);
    }
	public void setDetails(String details, boolean withSave) {
        this.details = details;
		if (withSave) {
			Models.save(this);
		}
    }
    public String getDetails() {
        return details;
    }

    @Override
    public Object clone() {
        // The clone's id is random and begins with this model's id plus "_".
        return clone(ObjectHandles.randomModelID(id + "_"));
    }
    public Object clone(String id) {
        // The constructor call does not save, and notes are copied without saving. Only the
        // details setter saves, so the clone is stored once, with both fields set.
        Model modelItem = new Model(id, false);
        modelItem.setNotes(notes, false);
		modelItem.setDetails(details, true);

        return modelItem;
    }

	public String toStringFull () {
		String out = "";
		out += "ID: " + id + "\n";
		out += "Notes: " + notes + "\n";
		out += "Details: " + details + "\n";
		return out;
	}

	@Override
	public String toString () {
		String out = id;
		if (!CrimsonUtils.isEmpty(notes)) {
			// Notes shorter than 20 characters are kept whole. Longer notes are cut to 19
			// characters, so a 25-character note shows its first 19. The "..." is always appended,
			// even to short notes.
			int len = notes.length () < 20 ? notes.length () : 19;
			out += ": " + notes.substring (0, len) + "...";
		}
		return out;
	}

} // Model
