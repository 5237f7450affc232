package com.ixdetix.domain

import kotlin.test.assertEquals
import kotlin.test.assertNull
import org.junit.jupiter.api.Test

class WalkthroughVideoListTest {
    @Test
    fun onlyThePinnedHostPlaysAndLanguagesFallBack() {
        val platform = WalkthroughPlatform.entries.first()
        val ok = "https://dl.ixdetix.com/walkthrough/intro.mp4"
        val list = WalkthroughVideoList.parse(
            """{"version":2,"videos":{"${platform.key}":{"video":"$ok","poster":"http://dl.ixdetix.com/walkthrough/p.jpg",
              "languages":{"pt-BR":{"video":"https://dl.ixdetix.com/walkthrough/pt.mp4"},"de":{"video":"https://evil.example/walkthrough/de.mp4"}}}}}""",
        )
        val entry = list.entryFor(platform)!!
        assertEquals(ok, entry.video)
        assertNull(entry.poster)
        assertEquals("https://dl.ixdetix.com/walkthrough/pt.mp4", list.entryFor(platform, "pt_PT")!!.video)
        assertEquals(ok, list.entryFor(platform, "de")!!.video)
        assertEquals(WalkthroughVideoList(), WalkthroughVideoList.parse("[1]"))
    }
}
