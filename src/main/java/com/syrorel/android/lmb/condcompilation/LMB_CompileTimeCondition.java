package com.syrorel.android.lmb.condcompilation;

public class LMB_CompileTimeCondition {

    // Constants
    public static final boolean INSTANT_WIN      = false;         // Instant Win
    public static final boolean TEST_ADS         = false;         // Allows for testing of ad code
    public static final boolean SHOULD_SHOW_ADS  = true;          // Show ads or not ?
    public static final boolean UNLOCK_ALL       = false;         // Unlock all levels
    public static final boolean RESET_GAME_COMPLETE = false;      // Reset game complete
    public static final boolean HD_VERSION       = false;     // Full ver for HD
    public static final boolean DEBUG            = false;
    public static final boolean PHYS_DBG         = false;         // Used to print out physics values and times
    public static final boolean FRAME_COUNTER    = false;         // Used to print FPS
    public static final int     NUM_OVERLAYS     = 30;            // Number of Overlay objects allocated for a level
    public static final int     MAX_CHECK_POINTS = 20;            // Max number of check points pre-allocated for a level
    public static final int     MAX_PLATFORMS    = 5;             // Max number of platforms pre-allocated for a level
    public static final int     MAX_PLATFORMS_NO_TRIGGER = 10;    // Maximum number of platforms that do not have a trigger object associated with them

    // Compile Time Setting for full or lite versions.
    public static final boolean XMG_VERSION      = true;          // Compiling for the full branded game
    public static       boolean LITE_VERSION     = false;         // Set if the lite version is running.
}
