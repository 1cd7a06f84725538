/*
 * Unit tests, run without an activity, for how ChannelsConfigurationParser reads a channel list
 * file and how Channel derives the port and the stream address given to the player.
 */
package com.zenbenia.InStreamPlayer;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** The channel list file format and the stream address a channel gives the player. */
public class ChannelFormatTest {

	@Test
	public void parserReadsQuotedNamesSkipsCommentsAndDropsLinesWithAnUnknownKey() throws Exception {
		File f = File.createTempFile("channels", ".txt");
		// The first line is a comment and is skipped. The "Odd" line carries colour, a key the
		// parser does not know, so that whole line is dropped, as the expected string below shows.
		Files.writeString(f.toPath(), "# name=Comment stream=udp://239.0.0.9:1\n"
				+ "name=\"Two Words\"  stream=vftp://239.0.0.1:5000 talkback=udp://10.0.0.1 hardware=1\n"
				+ "name=Odd stream=udp://239.0.0.2:5000 colour=red\n"
				+ "name=Uni stream=udp://:5002\n"
				+ "name=Web stream=http://10.0.0.2/live.m3u8\n"
				+ "name=Query stream=http://10.0.0.3/live.m3u8?token=a=b\n");
		ChannelsConfigurationParser p = new ChannelsConfigurationParser(f.getPath());
		assertEquals("", p.loadChannels());
		f.delete();
		String s = "";
		for (Channel c : p.getChannels())
			s += c.name + " " + c.path + " " + c.port + (c.isFecEnabled ? " fec" : "") + (c.isUnicast ? " unicast" : "")
					+ (c.isTs ? " ts" : "") + (c.useHW ? " HW" : "") + (c.isTalkbackEnabled ? " " + c.talkbackPath : "")
					+ (c.isRemote ? " remote" : "") + ";";
		// From the expected string: a vftp address sets fec, and a udp address with an empty host
		// sets unicast. udp and vftp streams are ts, while http ones are not and have an empty
		// port. hardware=1 sets HW, the query's extra = stays in the path, and every channel read
		// from a file is remote.
		assertEquals("Two Words vftp://239.0.0.1:5000 5000 fec ts HW udp://10.0.0.1 remote;"
				+ "Uni udp://:5002 5002 unicast ts remote;Web http://10.0.0.2/live.m3u8  remote;"
				+ "Query http://10.0.0.3/live.m3u8?token=a=b  remote;", s);
	}

	@Test
	public void pathGivesThePortOnceAndUnicastListensOnAllInterfaces() {
		// The port is the part after the host's colon, or an empty string when the address has
		// none.
		assertEquals("5000", Channel.pathGetPort("udp://239.0.0.1:5000"));
		assertEquals("", Channel.pathGetPort("vftp://239.0.0.1"));
		Channel c = new Channel();
		c.path = "udp://239.0.0.1";
		c.port = "5000";
		assertEquals("udp://239.0.0.1:5000", c.getPath());
		c.path = "udp://239.0.0.1:6000";
		// The path already carries a port, so the port field is not appended a second time.
		assertEquals("udp://239.0.0.1:6000", c.getPath());
		c.isUnicast = true;
		// Unicast drops the host and uses the port field, even though the path holds 6000.
		assertEquals("udp://:5000", c.getPath());
		c.isFecEnabled = true;
		// FEC then swaps the udp scheme for vftp and keeps the empty host.
		assertEquals("vftp://:5000", c.getPath());
	}
}
