/*
 * Lists the player screens that the parameterized tests run over, each as a class name and the
 * title it is opened by.
 */
package com.rendario.tyjfjy;

import java.util.Arrays;
import java.util.List;

/** The player screens in the build, by class and title, for the tests that run over each. */
final class Screens {
    /**
     * Each row is one parameter set of ScreenTest, labelled by class name; the name also prefixes
     * the screen's preferences, saved playlist, asset folder and string arrays.
     */
    static List<Object[]> all() {
        return Arrays.asList(new Object[][] {
                {"Audio292992", "Morning Tones"},
                {"Audio292997", "Lantern Tones"},
                {"Audio292999", "Orchard Tones"},
                {"Audio293001", "Glacier Tones"},
                {"Audio293003", "Lantern Chimes"},
                {"Audio293006", "Meadow Bells"},
                {"Audio293008", "Quarry Echoes"},
                {"Audio293009", "Harbour Bells"},
                {"Audio293011", "Meadow Tones"},
                {"Audio293016", "Quarry Tones"},
                {"Audio293019", "River Tones"},
                {"Audio293020", "Meadow Chimes"},
                {"Audio293022", "Cavern Echoes"},
                {"Audio293025", "Willow Tones"},
                {"Audio293027", "Canyon Tones"},
                {"Audio293028", "Summit Tones"},
                {"Audio293029", "Harbour Tones"},
                {"Audio293030", "Valley Tones"},
                {"Audio293033", "Forest Tones"},
        });
    }
}
