/*
 * A frame that stacks a dimmed flag image under a centred white label; setRealVpnState keeps the
 * current state and shows it as both the label text and the background colour, while setImage only
 * swaps the flag.
 */
package com.sysazo.vpn.best.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import de.blinkt.openvpn.p;

/**
 * The connect button: the chosen location's flag with the VPN state written over it.
 */
public class StartButton extends FrameLayout {
    public enum VpnState {CONNECTING, CONNECTED, DISCONNECTING, DISCONNECTED}

    /**
     * Indexed by VpnState ordinal, so its order must follow the enum and a new state needs a new
     * colour entry.
     */
    private static final int[] STATE_COLORS = {0xFF1565C0, 0xFF2E7D32, 0xFFBF360C, 0xFF455A64};
    private final ImageView flag;
    private final TextView label;
    private VpnState state;

    public StartButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        flag = new ImageView(context);
        flag.setAlpha(0.4f);
        addView(flag, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        label = new TextView(context);
        label.setGravity(Gravity.CENTER);
        label.setTextColor(Color.WHITE);
        // Added after the flag, so the label draws on top of it.
        addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Starts as DISCONNECTED, so getCurrentState has a value from construction on.
        setRealVpnState(VpnState.DISCONNECTED);
    }

    public void setRealVpnState(VpnState state) {
        this.state = state;
        // The label is the enum name itself, e.g. CONNECTING.
        label.setText(state.name());
        setBackgroundColor(STATE_COLORS[state.ordinal()]);
    }

    public VpnState getCurrentState() {
        return state;
    }

    public void setImage(String url) {
        p.loadImage(url, flag);
    }
}
