/*
 * Keeps an element's text, inherited from Attribute, together with an ordered list of component
 * elements, each of which may have components of its own, and ties them to a schema ElementDef.
 * setDefinition passes the definition's children down to the components by position, so components
 * must be added before the definition is set if they are to get theirs. getName prefers the schema
 * name when useSchemaId is on. getUsedComponentCount skips empty trailing components at every
 * depth, so callers can write out components only up to the last one that is filled.
 */
package VelreZa;

import java.util.Vector;

/**
 * A value that may be split into components, with the definition it was read against.
 */
class EdiSimpleElement extends Attribute {
    protected Vector components = new Vector();
    private ElementDef definition;
    private boolean trim;

    @Override
    public String getName() {
        // Falls back to the inherited name when schema ids are off, when no definition is set, or
        // when the definition's name is empty.
        if (useSchemaId && definition != null && !EdiUtils.isEmpty(definition.getName())) {
            return definition.getName();
        }
        return super.getName();
    }

    /**
     * With trimming on, trailing spaces are dropped.
     */
    @Override
    public String getValue() {
        String value = super.getValue();
        if (trim && value != null) {
            return value.stripTrailing();
        }
        return value;
    }

    public void setTrim(boolean trim) {
        this.trim = trim;
    }

    public ElementDef getDefinition() {
        return definition;
    }

    /**
     * A composite definition hands its component definitions to the components, in order.
     */
    public void setDefinition(ElementDef definition) {
        this.definition = definition;
        for (int i = 0; i < components.size(); i++) {
            ElementDef componentDef = null;
            // A component past the end of the definition's child list, or under a definition with
            // no children, gets null, which clears any definition it had before.
            if (definition != null && definition.hasChildren() && i < definition.getChildren().size()) {
                componentDef = (ElementDef) definition.getChildren().get(i);
            }
            getComponent(i).setDefinition(componentDef);
        }
    }

    public boolean isComposite() {
        // A definition marked composite counts as composite even before any component is added.
        return components.size() > 0 || (definition != null && definition.isComposite());
    }

    public int getComponentCount() {
        return components.size();
    }

    public EdiSimpleElement getComponent(int index) {
        return index >= 0 && index < components.size() ? (EdiSimpleElement) components.get(index) : null;
    }

    public void addComponent(EdiSimpleElement component) {
        components.add(component);
    }

    /**
     * The components up to the last one that holds a value.
     */
    public int getUsedComponentCount() {
        int count = components.size();
        // A trailing component counts as used if it has a value or any used subcomponent:
        // components "A", "", "" step the count from 3 to 2 to 1 and stop at "A", giving 1.
        while (count > 0 && EdiUtils.isEmpty(getComponent(count - 1).getValue())
                && getComponent(count - 1).getUsedComponentCount() == 0) {
            count--;
        }
        return count;
    }
}
