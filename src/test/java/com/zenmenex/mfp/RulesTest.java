/*
 * Rule checks that need no screen: an error reply from the server must leave the subscription
 * state untouched, and the clock format must carry seconds into minutes and hours.
 */
package com.zenmenex.mfp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zenmenex.mfp.data.AppDataManager;
import com.zenmenex.mfp.utility.JsonParser;
import com.zenmenex.mfp.utility.Utility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void anErrorReplyGivesNoListAndKeepsTheSubscription() throws Exception {
        AppDataManager.isDataEnabled = true;
        AppDataManager.expired = "2027-01-31";
        assertNull(JsonParser.getResponse("{\"status\":\"error\",\"answer\":\"No device id\"}"));
        assertTrue(AppDataManager.isDataEnabled);
        assertEquals("2027-01-31", AppDataManager.expired);
    }

    @Test
    public void timeLabelsCountHoursMinutesAndSeconds() {
        // 3665 = 1 × 3600 + 1 × 60 + 5, so each field of the label is filled.
        assertEquals("01:01:05", Utility.format(3665));
    }
}
