/*
 * Checks the pdfz version answer and that an unknown method on either channel reaches
 * notImplemented rather than success.
 */
package com.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChannelTest {
    private final TestHost host = new TestHost();

    @Test
    public void pdfzAnswersThePlatformVersion() {
        assertEquals("Android 15", host.call("pdfz", "getPlatformVersion"));
    }

    @Test
    public void unknownMethodsAreNotImplemented() {
        // assertSame against the sentinel means that a success answer of any value fails the
        // check.
        assertSame(TestHost.NOT_IMPLEMENTED, host.call("pdfz", "noSuchMethod"));
        assertSame(TestHost.NOT_IMPLEMENTED, host.call("image_mirror", "noSuchMethod"));
    }
}
