package com.zenbenia.InStreamPlayer;

import android.content.Context;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class implements callback used to handle channels configuration obtained via HTTP
 */
public class RSSChannelConfig implements AsyncResponse {

    /**
     * Cast to VideoPlayerActivity throughout, so this callback only works when constructed with
     * that activity as the context.
     */
    private Context theContext;

    public RSSChannelConfig(Context theContext) {
        super();
        this.theContext = theContext;
    }

    /**
     * Finds the highest resolution for given channel
     * 
     * @param nodes List of available stream resolutions for given channel
     * @return The proper child 'node' on success, null on failure
     */
    Node findBestResolution(NodeList nodes) {
        // Widths of zero or less never beat this start value, so such entries are never chosen.
        int bestRes = 0;
        Node ret = null;

        for (int j = 0; j < nodes.getLength(); j++) {
            Node mediaNode = nodes.item(j);
            String widthStr = XMLParser.getAttribute((Element) mediaNode, "width");
            if (widthStr != null) {
                // keep the widest stream seen so far
                int width = (int) Long.parseLong(widthStr, 10);
                // Strict comparison keeps the first of several equally wide entries.
                if (width > bestRes) {
                    bestRes = width;
                    ret = mediaNode;
                }
            }
        }

        return ret;
    }

    /**
     * This method is invoked after obtaining a list of default channels in order to update reference database
     */
    @Override
    public void processFinish(String result) {
        // A null result means the fetch failed or returned nothing; the stored channels are then
        // left untouched.
        if (result != null) {
            XMLParser parser = new XMLParser();
            Document doc = parser.getDomElement(result);
            // A feed that does not parse leaves the stored feed and channels as they are.
            if (doc == null)
                return;

            // There was an update to default channels, so replace them with the new settings
            {
                String savedData = DataHelper.readFromFile(theContext, "defaultchannels.dat");
                // An unchanged feed returns before the file write and database rebuild, so an
                // identical download costs no UI refresh.
                if ((savedData != null) && (result.equals(savedData))) {
                    return;
                }

                DataHelper.writeToFile(theContext, "defaultchannels.dat", result);
            }

            // remove old default channels
            {
                ((VideoPlayerActivity) theContext).removeDefaultChannelsDB();
                ((VideoPlayerActivity) theContext).readChannels();
            }

            // parse the RSS feed
            NodeList channelList = doc.getElementsByTagName("channel");
            if (channelList.getLength() > 0) {
                NodeList items = ((Element) channelList.item(0)).getElementsByTagName("item");
                for (int i = 0; i < items.getLength(); i++) {
                    Node item = items.item(i);
                    String name = XMLParser.getValue((Element) item, "title");

                    // The tag name is matched literally including its prefix, not by namespace.
                    NodeList nodes = ((Element) item).getElementsByTagName("media:content");
                    if (nodes != null) {
                        // process default channel resolution
                        Node mediaContent = findBestResolution(nodes);
                        if(mediaContent != null) {
                            String path = XMLParser.getAttribute((Element) mediaContent, "url");
                            Channel channel = new Channel();
                            channel.name = name;
                            channel.path = path;
                            channel.isUnicast = false;
                            channel.isSRT = false;
                            channel.useHW = false;
                            channel.isFecEnabled = false;
                            channel.isTs = false;
                            channel.isSRTEncrypted = false;
                            // Every field not sourced from the feed is forced off, so a default
                            // channel is always a plain multicast, software-decoded, unencrypted
                            // stream.
                            channel.isDefaultChannel = true;
                            ((VideoPlayerActivity) theContext).channelsAdapter.getItems().add(channel);
                        }
                    }

                    // Forcing channels to reload after checking the XMl lists
                    ((VideoPlayerActivity) theContext).channelsAdapter.notifyDataSetChanged();
                    ((VideoPlayerActivity) theContext).updateChannelsDB(((VideoPlayerActivity) theContext).channelsAdapter.getItems(), false);
                    ((VideoPlayerActivity) theContext).readChannels();
                }
            }
        }
    }

    public void loadRSSChannelFeed() {
        // load RSS feed for default channels described by resource file, if available
        ReadAsyncTask aTask = new ReadAsyncTask();
        aTask.delegate = this;
        aTask.execute(((VideoPlayerActivity) theContext).resourceConfig.defaultChannels);
    }
}
