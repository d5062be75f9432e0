// Stand-in for GUI Scale Additions' client class: the fine GUI scale (in tenths, 0 = off) replaces the
// scale vanilla computed when the option was changed.
package com.misanthropy.gui_scale_additions;

import net.minecraft.client.Minecraft;
import net.minecraft.client.OptionInstance;

public class Client {
    public static OptionInstance<Integer> FINE = new OptionInstance<>("gui_scale_additions.fine", 0);
    private static int applied;

    /** Called with vanilla's scale whenever the window's GUI scale is recomputed. */
    public static double scale(Minecraft mc, double incoming) {
        int fine = FINE.m_231551_();
        if (fine == applied) {
            return incoming;
        }
        applied = fine;
        return fine == 0 ? incoming : Math.max(fine, 5) / 10d;
    }
}
