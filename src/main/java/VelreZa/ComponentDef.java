package VelreZa;

import java.util.Hashtable;

class ComponentDef extends EdiBase {
    private String name;
    private String type;
    private int id;
    private Definition def;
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

    public Definition getDef() {
        return def;
    }

    public void setDef(Definition def) {
        this.def = def;
    }

    public void setTable(Hashtable table) {
        this.table = table;
    }

    /**
     * Looks the id up in the table given to setTable and casts the result to Component2. Set the
     * table before calling this.
     */
    public Component2 lookup(String id) {
        return (Component2) ReaderFactory.lookup(table, id);
    }
}
