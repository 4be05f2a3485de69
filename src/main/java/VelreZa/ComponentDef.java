package VelreZa;

import java.util.Hashtable;

class ComponentDef implements EdiMarker {
    private String name;
    private String type;
    private int id;
    private ElementDef def;
    private Hashtable table;

    public String getName() {
        return this.name;
    }

    public void setName(String val) {
        this.name = val;
    }

    public String getType() {
        return this.type;
    }

    public void setType(String val) {
        this.type = val;
    }

    public int getId() {
        return this.id;
    }

    public void setId(int val) {
        this.id = val;
    }

    public ElementDef getDef() {
        return def;
    }

    public void setDef(ElementDef def) {
        this.def = def;
    }

    public void setTable(Hashtable table) {
        this.table = table;
    }

    /**
     * Looks the id up in the table given to setTable and casts the result to ComponentDef. Set the
     * table before calling this.
     */
    public ComponentDef lookup(String id) {
        return (ComponentDef) CacheUtil.get(table, id);
    }
}
