/*
 * Checks that a ConvertingList shows an Integer list as strings and writes changes back through
 * every mutator, sublists and iterators included, and that a read-only view refuses each change.
 */
package VelreZa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import org.junit.jupiter.api.Test;

class ConvertingListTest {

    /**
     * Each view maps n to "#n" and back by dropping the first character. Changes write through to
     * the numbers list.
     */
    static ConvertingList<String, Integer> view(List<Integer> numbers, boolean readOnly) {
        return new ConvertingList<String, Integer>(numbers, readOnly) {
            @Override
            protected String wrapElement(Integer e) {
                return "#" + e;
            }

            @Override
            protected Integer unwrapElement(String e) {
                return Integer.valueOf(e.substring(1));
            }
        };
    }

    @Test
    void convertsAndWritesThrough() {
        List<Integer> numbers = new ArrayList<>(List.of(1, 2, 3));
        ConvertingList<String, Integer> list = view(numbers, false);
        assertEquals("#2", list.get(1));
        list.set(1, "#5");
        list.add("#7");
        // The null reaches the backing list as null, since the assertion on numbers.get(0) below
        // depends on it.
        list.add(0, null);
        // Tracing the list: set and add give [1,5,3,7]. Inserting null gives [null,1,5,3,7], so
        // the sublist from 1 to 5 is #1 #5 #3 #7.
        assertEquals(List.of("#1", "#5", "#3", "#7"), new ArrayList<>(list.subList(1, 5)));
        assertTrue(list.contains("#5"));
        // The value is 2, not 1, because the null inserted at 0 shifted every element.
        assertEquals(2, list.indexOf("#5"));
        ListIterator<String> iterator = list.listIterator(2);
        // next returns "#5" at index 2, so set writes 9 into numbers[2].
        iterator.next();
        iterator.set("#9");
        // The sublist from 3 to 5 covers 3 and 7. Removing its first element deletes 3 from
        // numbers, leaving [null,1,9,7].
        list.subList(3, 5).remove(0);
        assertEquals(List.of(1, 9, 7), numbers.subList(1, 4));
        assertEquals(null, numbers.get(0));
    }

    @Test
    void aReadOnlyViewRefusesChanges() {
        ConvertingList<String, Integer> list = view(new ArrayList<>(List.of(1)), true);
        assertThrows(UnsupportedOperationException.class, () -> list.add("#2"));
        assertThrows(UnsupportedOperationException.class, () -> list.set(0, "#2"));
        assertThrows(UnsupportedOperationException.class, () -> list.remove(0));
        assertThrows(UnsupportedOperationException.class, () -> list.iterator().remove());
        assertThrows(UnsupportedOperationException.class, () -> list.listIterator().add("#2"));
        assertEquals(List.of("#1"), list);
    }
}
