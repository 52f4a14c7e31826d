/*
 * Coordinates a set of optional ad slots. Fifteen static fields hold one slot of each type.
 * dispatchCreate, dispatchResume and dispatchPause pass an Activity lifecycle event to each slot
 * that is non-null, always in order from first to fifteenth. getNextFallbackNetwork moves a shared
 * index forward and scans up to maxFallbackIndex for a slot to use, creating the seventh slot on
 * demand. It then marks that slot as a fallback owned by this handler and asks it to display.
 * resetFallbackIndex rewinds the scan. All state is static, so every instance shares one index and
 * one set of slots.
 */
package com.SolsaZa.Ilissa;

import android.app.Activity;
import android.view.View;

public final class FallbackManager implements FallbackHandler {
    private static final boolean loggingEnabled = false;
    /**
     * These are private, so only this class's code can assign them. In that code, only
     * seventhNetwork is ever assigned, in getNextFallbackNetwork.
     */
    private static FirstAdNetwork firstNetwork;
    private static SecondAdNetwork secondNetwork;
    private static ThirdAdNetwork thirdNetwork;
    private static FourthAdNetwork fourthNetwork;
    private static NoneFallbackNetwork fifthNetwork;
    private static SixthAdNetwork sixthNetwork;
    private static LeadBoltAdapter seventhNetwork;
    private static NoOpAdSlot eighthNetwork;
    private static EmptyFallbackNetwork ninthNetwork;
    private static TenthAdNetwork tenthNetwork;
    private static InactiveFallbackNetwork eleventhNetwork;
    private static TwelfthAdNetwork twelfthNetwork;
    private static DisabledFallbackNetwork thirteenthNetwork;
    private static NullFallbackNetwork fourteenthNetwork;
    private static FifteenthAdNetwork fifteenthNetwork;
    private static final boolean testMode = false;
    /**
     * testMode is false, so this is Math.max(0, 9) = 9. With testMode true it would be Math.max(1,
     * 9), still 9, so the upper bound of the scan is 9 either way.
     */
    private static final int maxFallbackIndex = Math.max(testMode ? 1 : 0, 9);
    /**
     * 0 means no fallback has been tried yet, so the first scan starts at 1.
     */
    private static int fallbackIndex = 0;

    static void releaseAll() {
    }

    /**
     * A null check guards each call, because the slots are created lazily or not at all. A slot
     * created later misses the events dispatched before it existed.
     */
    static void dispatchCreate(Activity activity) {
        if (firstNetwork != null) {
            firstNetwork.onCreate(activity);
        }
        if (secondNetwork != null) {
            secondNetwork.onCreate(activity);
        }
        if (thirdNetwork != null) {
            thirdNetwork.onCreate(activity);
        }
        if (fourthNetwork != null) {
            fourthNetwork.onCreate(activity);
        }
        if (fifthNetwork != null) {
            fifthNetwork.onCreate(activity);
        }
        if (sixthNetwork != null) {
            sixthNetwork.onCreate(activity);
        }
        if (seventhNetwork != null) {
            seventhNetwork.onCreate(activity);
        }
        if (eighthNetwork != null) {
            eighthNetwork.onCreate(activity);
        }
        if (ninthNetwork != null) {
            ninthNetwork.onCreate(activity);
        }
        if (tenthNetwork != null) {
            tenthNetwork.onCreate(activity);
        }
        if (eleventhNetwork != null) {
            eleventhNetwork.onCreate(activity);
        }
        if (twelfthNetwork != null) {
            twelfthNetwork.onCreate(activity);
        }
        if (thirteenthNetwork != null) {
            thirteenthNetwork.onCreate(activity);
        }
        if (fourteenthNetwork != null) {
            fourteenthNetwork.onCreate(activity);
        }
        if (fifteenthNetwork != null) {
            fifteenthNetwork.onCreate(activity);
        }
    }

    /**
     * Uses the same null checks and the same first-to-fifteenth order as dispatchCreate.
     */
    static void dispatchResume(Activity activity) {
        if (firstNetwork != null) {
            firstNetwork.onResume(activity);
        }
        if (secondNetwork != null) {
            secondNetwork.onResume(activity);
        }
        if (thirdNetwork != null) {
            thirdNetwork.onResume(activity);
        }
        if (fourthNetwork != null) {
            fourthNetwork.onResume(activity);
        }
        if (fifthNetwork != null) {
            fifthNetwork.onResume(activity);
        }
        if (sixthNetwork != null) {
            sixthNetwork.onResume(activity);
        }
        if (seventhNetwork != null) {
            seventhNetwork.onResume(activity);
        }
        if (eighthNetwork != null) {
            eighthNetwork.onResume(activity);
        }
        if (ninthNetwork != null) {
            ninthNetwork.onResume(activity);
        }
        if (tenthNetwork != null) {
            tenthNetwork.onResume(activity);
        }
        if (eleventhNetwork != null) {
            eleventhNetwork.onResume(activity);
        }
        if (twelfthNetwork != null) {
            twelfthNetwork.onResume(activity);
        }
        if (thirteenthNetwork != null) {
            thirteenthNetwork.onResume(activity);
        }
        if (fourteenthNetwork != null) {
            fourteenthNetwork.onResume(activity);
        }
        if (fifteenthNetwork != null) {
            fifteenthNetwork.onResume(activity);
        }
    }

    /**
     * Uses the same null checks and the same first-to-fifteenth order as dispatchCreate.
     */
    static void dispatchPause(Activity activity) {
        if (firstNetwork != null) {
            firstNetwork.onPause(activity);
        }
        if (secondNetwork != null) {
            secondNetwork.onPause(activity);
        }
        if (thirdNetwork != null) {
            thirdNetwork.onPause(activity);
        }
        if (fourthNetwork != null) {
            fourthNetwork.onPause(activity);
        }
        if (fifthNetwork != null) {
            fifthNetwork.onPause(activity);
        }
        if (sixthNetwork != null) {
            sixthNetwork.onPause(activity);
        }
        if (seventhNetwork != null) {
            seventhNetwork.onPause(activity);
        }
        if (eighthNetwork != null) {
            eighthNetwork.onPause(activity);
        }
        if (ninthNetwork != null) {
            ninthNetwork.onPause(activity);
        }
        if (tenthNetwork != null) {
            tenthNetwork.onPause(activity);
        }
        if (eleventhNetwork != null) {
            eleventhNetwork.onPause(activity);
        }
        if (twelfthNetwork != null) {
            twelfthNetwork.onPause(activity);
        }
        if (thirteenthNetwork != null) {
            thirteenthNetwork.onPause(activity);
        }
        if (fourteenthNetwork != null) {
            fourteenthNetwork.onPause(activity);
        }
        if (fifteenthNetwork != null) {
            fifteenthNetwork.onPause(activity);
        }
    }

    @Override
    public final void resetFallbackIndex() {
        if (loggingEnabled) {
            new StringBuilder("resetting mCurrentFallbackIndex from ").append(fallbackIndex).append(" to 0");
        }
        fallbackIndex = 0;
    }

    static void checkNetworks() {
        if (firstNetwork != null) {
            FirstAdNetwork first = firstNetwork;
        }
        if (secondNetwork != null) {
            SecondAdNetwork second = secondNetwork;
        }
        if (thirdNetwork != null) {
            ThirdAdNetwork third = thirdNetwork;
        }
        if (fourthNetwork != null) {
            FourthAdNetwork fourth = fourthNetwork;
        }
        if (fifthNetwork != null) {
            NoneFallbackNetwork noneFallbackNetwork = fifthNetwork;
        }
        if (sixthNetwork != null) {
            SixthAdNetwork sixth = sixthNetwork;
        }
        if (seventhNetwork != null) {
            LeadBoltAdapter leadBolt = seventhNetwork;
        }
        if (eighthNetwork != null) {
            NoOpAdSlot noOpAdSlot = eighthNetwork;
        }
        if (ninthNetwork != null) {
            EmptyFallbackNetwork emptyFallbackNetwork = ninthNetwork;
        }
        if (tenthNetwork != null) {
            TenthAdNetwork tenth = tenthNetwork;
        }
        if (eleventhNetwork != null) {
            InactiveFallbackNetwork inactiveFallbackNetwork = eleventhNetwork;
        }
        if (twelfthNetwork != null) {
            TwelfthAdNetwork twelfth = twelfthNetwork;
        }
        if (thirteenthNetwork != null) {
            DisabledFallbackNetwork disabledFallbackNetwork = thirteenthNetwork;
        }
        if (fourteenthNetwork != null) {
            NullFallbackNetwork nullFallbackNetwork = fourteenthNetwork;
        }
        if (fifteenthNetwork != null) {
            FifteenthAdNetwork fifteenth = fifteenthNetwork;
        }
    }

    static void verifyNetworks() {
        if (firstNetwork != null) {
            FirstAdNetwork first = firstNetwork;
        }
        if (secondNetwork != null) {
            SecondAdNetwork second = secondNetwork;
        }
        if (thirdNetwork != null) {
            ThirdAdNetwork third = thirdNetwork;
        }
        if (fourthNetwork != null) {
            FourthAdNetwork fourth = fourthNetwork;
        }
        if (fifthNetwork != null) {
            NoneFallbackNetwork noneFallbackNetwork = fifthNetwork;
        }
        if (sixthNetwork != null) {
            SixthAdNetwork sixth = sixthNetwork;
        }
        if (seventhNetwork != null) {
            LeadBoltAdapter leadBolt = seventhNetwork;
        }
        if (eighthNetwork != null) {
            NoOpAdSlot noOpAdSlot = eighthNetwork;
        }
        if (ninthNetwork != null) {
            EmptyFallbackNetwork emptyFallbackNetwork = ninthNetwork;
        }
        if (tenthNetwork != null) {
            TenthAdNetwork tenth = tenthNetwork;
        }
        if (eleventhNetwork != null) {
            InactiveFallbackNetwork inactiveFallbackNetwork = eleventhNetwork;
        }
        if (twelfthNetwork != null) {
            TwelfthAdNetwork twelfth = twelfthNetwork;
        }
        if (thirteenthNetwork != null) {
            DisabledFallbackNetwork disabledFallbackNetwork = thirteenthNetwork;
        }
        if (fourteenthNetwork != null) {
            NullFallbackNetwork nullFallbackNetwork = fourteenthNetwork;
        }
        if (fifteenthNetwork != null) {
            FifteenthAdNetwork fifteenth = fifteenthNetwork;
        }
    }

    @Override
    public final void getNextFallbackNetwork(Activity activity, View adView) {
        // When adView is null the method returns without touching fallbackIndex.
        if (adView != null) {
            if (loggingEnabled) {
                new StringBuilder("getNextFallbackNetwork - mCurrentFallbackIndex is: ").append(fallbackIndex);
                new StringBuilder("getNextFallbackNetwork starting from: ").append(fallbackIndex + 1);
            }
            AdSlotBase adSlotBase = null;
            // The new index is stored before the scan. Example: from 0 the scan starts at 1 and
            // fallbackIndex becomes 1; the next call starts at 2. Once fallbackIndex is 9, the
            // next call computes 10, which is above maxFallbackIndex, so the loop body never runs.
            int i = fallbackIndex + 1;
            fallbackIndex = i;
            // Only the LeadBolt slot (index -1) can be chosen, and only in test mode.
            while (i <= maxFallbackIndex) {
                if (i == -1 && testMode) {
                    // Records the exact index chosen, overwriting the value stored before the
                    // scan.
                    fallbackIndex = i;
                    // Created once and then reused, so later choices get the same instance and
                    // keep its state.
                    if (seventhNetwork == null) {
                        seventhNetwork = new LeadBoltAdapter();
                    }
                    adSlotBase = seventhNetwork;
                    if (loggingEnabled) {
                        new StringBuilder("chose LeadBolt, index: ").append(i);
                    }
                    break;
                }
                i++;
            }
            if (adSlotBase != null) {
                // Points the slot back at this handler and flags it as a fallback before it is
                // asked to display.
                adSlotBase.fallbackHandler = this;
                adSlotBase.isFallback = true;
            }
            if (adSlotBase != null) {
                // Passes adView and the slot's getPriority value to AdViews.findView. canDisplay
                // runs only when a view comes back, and its boolean result is ignored.
                View canShowResult = AdViews.findView(adView, adSlotBase.getPriority());
                if (canShowResult != null) {
                    adSlotBase.canDisplay(activity, canShowResult);
                }
            }
        }
    }
}
