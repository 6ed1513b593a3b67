/*
 * Turns a highlight passed in the intent into a soccer channel and hands it to the player through
 * the intent's "channel" extra.
 */
package com.brinotra.tvonline.activity;

import android.os.Bundle;
import android.text.TextUtils;

import com.brinotra.tvonline.model.ChannelLink;
import com.brinotra.tvonline.model.Highlight;
import com.brinotra.tvonline.model.SoccerChannel;

/**
 * Plays the "highlight" extra in the app's player: its link1 and then link2 become the stream
 * links of a channel, so the player moves to link2 when link1 fails.
 */
public class HighlightPlayerActivity extends VideoPlayerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Highlight highlight = getIntent().getParcelableExtra("highlight");
        if (highlight != null) {
            SoccerChannel channel = new SoccerChannel();
            channel.name = highlight.team;
            channel.league = highlight.league;
            channel.time = highlight.time;
            channel.icon = highlight.image;
            // Empty or null links are skipped and the order is kept: with link1 empty and link2
            // set the channel gets a single stream link, and with both empty it gets none.
            for (String url : new String[]{highlight.link1, highlight.link2}) {
                if (!TextUtils.isEmpty(url)) {
                    ChannelLink link = new ChannelLink();
                    link.type = "stream";
                    link.data = url;
                    channel.links.add(link);
                }
            }
            // Written before super.onCreate runs, so the extra is already in the intent when the
            // base player starts; without a highlight the intent stays as it came.
            getIntent().putExtra("channel", channel);
        }
        super.onCreate(savedInstanceState);
    }
}
