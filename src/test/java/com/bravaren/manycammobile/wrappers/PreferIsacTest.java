/*
 * Tests SessionDescriptionObserver.preferISAC, which moves the ISAC payload number to the front of
 * the m=audio line's format list. It checks the rewrite and that the line separator is kept. It
 * also checks that SDP with no audio line, or with ISAC/16000 mapped only under video, comes back
 * unchanged.
 */
package com.bravaren.manycammobile.wrappers;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PreferIsacTest {

    private static final String SESSION = "v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n";

    @Test
    public void isacPayloadMovesToTheFrontOfTheAudioLine() {
        String sdp = SESSION + "m=audio 9 RTP/SAVPF 111 103 104 0\r\na=rtpmap:111 opus/48000/2\r\na=rtpmap:103 ISAC/16000\r\na=rtpmap:104 ISAC/32000\r\n"
                + "m=video 9 RTP/SAVPF 100\r\na=rtpmap:100 VP8/90000\r\n";

        String preferred = SessionDescriptionObserver.preferISAC(sdp);

        // Only 103 (ISAC/16000) moves ahead of 111. 104, also ISAC but at 32000, keeps its place,
        // as do 0 and every other line.
        assertEquals(sdp.replace("m=audio 9 RTP/SAVPF 111 103 104 0", "m=audio 9 RTP/SAVPF 103 111 104 0"), preferred);
        // Lines separated by \n alone keep their separator.
        assertEquals(preferred.replace("\r\n", "\n"), SessionDescriptionObserver.preferISAC(sdp.replace("\r\n", "\n")));
    }

    @Test
    public void sdpStaysUnchangedWithoutAudioLineOrIsacInIt() {
        // Here 103 is ISAC/16000, but it sits on the video line and there is no audio line, so
        // nothing is rewritten.
        String noAudio = SESSION + "m=video 9 RTP/SAVPF 100 103\r\na=rtpmap:100 VP8/90000\r\na=rtpmap:103 ISAC/16000\r\n";
        assertEquals(noAudio, SessionDescriptionObserver.preferISAC(noAudio));

        // The audio section maps 104 to ISAC/32000, and ISAC/16000 appears only under video, yet
        // the output is unchanged.
        String isacOnlyInVideo = SESSION + "m=audio 9 RTP/SAVPF 111 104\r\na=rtpmap:111 opus/48000/2\r\na=rtpmap:104 ISAC/32000\r\n"
                + "m=video 9 RTP/SAVPF 103\r\na=rtpmap:103 ISAC/16000\r\n";
        assertEquals(isacOnlyInVideo, SessionDescriptionObserver.preferISAC(isacOnlyInVideo));
    }
}
