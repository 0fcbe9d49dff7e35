package com.bravevik.linkcloud2;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules the cloud screens read a status with: an item's state from its bits, and what a state shows. */
public class LibraryItemStateTest {

    private final Library lb = new Library();

    @Test
    public void itemJOfAnElementHasItsStateBitsAtJJPlus8AndJPlus16() {
        // element 1: item j+1 in state j (bit 0s 0xAA, bit 1s 0xCC, bit 2s 0xF0); element 0: all in state 7
        ArrayList<Integer> bits = new ArrayList<>(Arrays.asList(0xFFFFFF, 0xF0CCAA));
        List<Integer> states = new ArrayList<>();
        for (int j = 0; j < 8; j++)
            states.add(lb.getItemState(bits, 1, j));
        assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7), states);
        assertEquals(7, lb.getItemState(bits, 0, 5));
    }

    @Test
    public void eachStateShowsArmedAlarmAlarmMemoryOpenOrExcluded() {
        List<String> shown = new ArrayList<>();
        for (int state = 0; state < 8; state++)
            shown.add((lb.isToAddToListEnabledProgram(state) ? "armed " : "") + (lb.isToAddToListInAlarmInput(state) ? "alarm " : "")
                    + (lb.isToAddToListInAlarmMemInput(state) ? "memory " : "") + (lb.isToAddToListOpenInput(state) ? "open " : "")
                    + (lb.isToAddToListExcludedInput(state) ? "excluded " : ""));
        assertEquals(Arrays.asList("excluded ", "open ", "armed excluded ", "memory ", "", "armed open ", "armed ", "armed alarm "), shown);
    }
}
