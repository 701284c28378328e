package de.alrolin.best;

import android.app.Activity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sysazo.vpn.best.R;

import de.blinkt.openvpn.VpnServer;

import java.util.List;

/**
 * The location list, with the holders of its two row layouts.
 */
public class ServerListAdapter extends ServerListAdapter2 {
    public ServerListAdapter(Activity activity, List<VpnServer> items) {
        super(activity, items);
    }

    public static class ServerViewHolder extends RecyclerView.ViewHolder {
        View rowView;
        TextView nameText;
        TextView countText;
        ImageView flagImage;
        CompoundButton enableToggle;

        public ServerViewHolder(View view) {
            super(view);
            rowView = view;
            nameText = view.findViewById(R.id.server_name);
            countText = view.findViewById(R.id.server_count);
            flagImage = view.findViewById(R.id.server_flag);
            enableToggle = view.findViewById(R.id.server_switch);
        }
    }

    public static class SearchViewHolder extends RecyclerView.ViewHolder {
        TextView titleText;
        ImageView iconImage;

        public SearchViewHolder(View view) {
            super(view);
            titleText = view.findViewById(R.id.heading_title);
            iconImage = view.findViewById(R.id.heading_icon);
        }
    }
}
