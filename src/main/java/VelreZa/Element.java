/*
 * Adds the raw input text and repeats to the simple element. The selected repeat lives in the
 * inherited value and components fields, while the other repeats wait as EdiSimpleElement objects
 * in repeats; selectRepeat swaps them by saving the live fields into the old slot and loading the
 * new one. The slot at the selected index therefore holds stale data, which is why
 * getUsedRepeatCount reads this element in its place.
 */
package VelreZa;

import java.util.Vector;

/**
 * One element of a segment. A repeated element keeps each repeat's value and components; the
 * selected repeat is the one that getValue and the component getters answer for.
 */
class Element extends EdiSimpleElement {
    private String rawData;
    private Vector repeats;
    /**
     * Index of the repeat held in the inherited fields; 0 before any repeat is added.
     */
    private int selected;

    /**
     * The element as it stood in the input, release characters and separators included. An
     * element that was not read from EDI text gives its value.
     */
    public String getRawData() {
        return rawData != null ? rawData : getValue();
    }

    public void setRawData(String rawData) {
        this.rawData = rawData;
    }

    /**
     * 0 for an element that was never repeated; otherwise the number of repeats.
     */
    public int getRepeatCount() {
        return repeats == null ? 0 : repeats.size();
    }

    /**
     * The repeats up to the last one that holds a value.
     */
    public int getUsedRepeatCount() {
        int count = getRepeatCount();
        while (count > 0) {
            // The stored copy of the selected repeat may be out of date, so the live element
            // stands in for it.
            EdiSimpleElement repeat = count - 1 == selected ? this : (EdiSimpleElement) repeats.get(count - 1);
            if (!EdiUtils.isEmpty(repeat.getValue()) || repeat.getUsedComponentCount() > 0) {
                break;
            }
            count--;
        }
        return count;
    }

    /**
     * Starts a new, empty repeat and selects it. The first call also keeps what the element held
     * as repeat 0.
     */
    public void addRepeat() {
        if (repeats == null) {
            repeats = new Vector();
            // Slot 0 starts empty, and the selectRepeat below fills it with the element's current
            // value and components.
            repeats.add(new EdiSimpleElement());
        }
        repeats.add(new EdiSimpleElement());
        selectRepeat(repeats.size() - 1);
    }

    public void selectRepeat(int index) {
        // Selecting the current repeat does nothing, which also keeps its slot from being
        // overwritten with the live fields.
        if (repeats == null || index < 0 || index >= repeats.size() || index == selected) {
            return;
        }
        EdiSimpleElement store = (EdiSimpleElement) repeats.get(selected);
        store.setValue(super.getValue());
        // The component list moves by reference, so the slot and the live element share one Vector
        // until the next swap.
        store.components = components;
        EdiSimpleElement load = (EdiSimpleElement) repeats.get(index);
        super.setValue(load.getValue());
        components = load.components;
        selected = index;
    }
}
