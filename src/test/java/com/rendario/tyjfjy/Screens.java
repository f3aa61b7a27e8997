package com.rendario.tyjfjy;

import java.util.Arrays;
import java.util.List;

/** The player screens in the build, by class and title, for the tests that run over each. */
final class Screens {
    static List<Object[]> all() {
        return Arrays.asList(new Object[][] {
                {"Audio292992", "Morning Tones"},
                {"Audio293025", "Harbour Tones"},
                {"Audio293027", "Meadow Tones"},
                {"Audio293028", "Lantern Tones"},
        });
    }
}
