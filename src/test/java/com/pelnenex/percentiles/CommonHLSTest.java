package com.pelnenex.percentiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelnenex.percentiles.library.CommonHLS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rules of CommonHLS that no screen reaches today: the MD5 hash and the password rule. */
@RunWith(RobolectricTestRunner.class)
public class CommonHLSTest {

    @Test
    public void md5IsStandardHexAndPasswordNeedsBothCases() {
        // The digest of "a" starts with the byte 0x0c, which must keep its zero.
        assertEquals("0cc175b9c0f1b6a831c399e269772661", CommonHLS.md5("a"));

        // The three passwords differ only in letter case, so lacking either upper or lower case
        // alone must fail.
        assertTrue(CommonHLS.isPasswordValid("Abc1@defg", 6, 30));
        assertFalse(CommonHLS.isPasswordValid("abc1@defg", 6, 30));
        assertFalse(CommonHLS.isPasswordValid("ABC1@DEFG", 6, 30));
    }
}
