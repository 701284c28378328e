/*
 * Feeds the location list to a RecyclerView: each item's own type picks a server-row or heading
 * layout, and binding fills the holder by its class. Server rows show name, server count, flag and
 * a switch; the switch writes the location's enabled flag through VpnLocation.setEnabled and
 * rebinds that row, while tapping the row stores the location as chosen and finishes the host
 * activity. The list is held by reference, so its owner's changes show once the adapter is
 * notified.
 */
package de.alrolin.best;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sysazo.vpn.best.R;

import java.util.List;

/**
 * The location list, with the holders of its two row layouts. Each row's view type comes from its
 * item. Type 0 rows show a server and type 3 rows show a search heading.
 */
public class ServerListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Heading rows carry no location, which holds because only server holders read it.
     */
    private List<de.blinkt.openvpn.VpnServer> items;
    Activity activity;
    /**
     * Kept from the activity so the switch writes and the chosen-location store use the
     * application context.
     */
    private Context appContext;
    @Override
    public int getItemCount() {
        return items.size();
    }
    @Override
    public int getItemViewType(int position) {
        // The value returned here is the viewType passed to onCreateViewHolder, which builds a
        // holder only for 0 and 3.
        return items.get(position).getViewType();
    }
    public ServerListAdapter(Activity activity, List<de.blinkt.openvpn.VpnServer> items) {
        this.activity = activity;
        this.appContext = activity.getApplicationContext();
        this.items = items;
    }
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Holders are matched by instanceof, so a holder of any other class is left unbound.
        if (holder instanceof ServerListAdapter.ServerViewHolder) {
            ServerListAdapter.ServerViewHolder viewHolder = (ServerListAdapter.ServerViewHolder) holder;
            // Captured for the displayed values and for the row click; the switch handlers fetch
            // the item again.
            final de.blinkt.openvpn.VpnLocation server = items.get(position).location;

            // The listener is picked from the same field that sets the toggle's checked state.
            // notifyItemChanged then rebinds the row, so the next click calls the other method.
            if (server.enabled) {
                viewHolder.enableToggle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The item is read again by the bound position when clicked, not taken
                        // from the server captured at bind time.
                        disableServer(items.get(position).location, position);
                    }
                });
            } else {
                viewHolder.enableToggle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        enableServer(items.get(position).location, position);
                    }
                });
            }

            viewHolder.nameText.setText(server.name);
            // Shows the count after a fixed prefix, e.g. 12 gives Servers: 12.
            viewHolder.countText.setText("Servers: " + server.serverCount);
            // Mirrors the stored switch; rebinding a recycled holder resets it from the item.
            viewHolder.enableToggle.setChecked(server.enabled);
            // Flag loading goes through the same p.loadImage call StartButton uses.
            de.blinkt.openvpn.p.loadImage(server.getFlagUrl(), viewHolder.flagImage);
            viewHolder.rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The caller gets result code 11, and only after setSelected has run with the
                    // application context.
                    de.blinkt.openvpn.VpnLocation.setSelected(appContext, server);
                    activity.setResult(11);
                    activity.finish();
                }
            });
        } else if (holder instanceof ServerListAdapter.SearchViewHolder) {
            ServerListAdapter.SearchViewHolder searchHolder = (ServerListAdapter.SearchViewHolder) holder;
            // Heading rows carry no data, so every one shows the same fixed title and icon.
            searchHolder.titleText.setText("SEARCH RESULTS");
            searchHolder.iconImage.setImageResource(2131165379);
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view;
        // Only view types 0 and 3 get a holder; getItemViewType must return one of these.
        if (viewType == 0) {
            // Inflated with attachToRoot false, since RecyclerView attaches the row itself.
            view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(2131427432, viewGroup, false);
            return new ServerListAdapter.ServerViewHolder(view);
        }
        if (viewType == 3) {
            view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(2131427429, viewGroup, false);
            return new ServerListAdapter.SearchViewHolder(view);
        }
        return null;
    }
    /**
     * Only the clicked row is rebound, so the rest of the list keeps its views.
     */
    private void enableServer(de.blinkt.openvpn.VpnLocation server, int position) {
        // The field and the switch preference change before the rebind, so onBindViewHolder sees
        // the new value and swaps the listener.
        server.setEnabled(appContext, true);
        notifyItemChanged(position);
    }
    /**
     * Same as enableServer with false.
     */
    private void disableServer(de.blinkt.openvpn.VpnLocation server, int position) {
        server.setEnabled(appContext, false);
        notifyItemChanged(position);
    }

    /**
     * Holds the server row's views, looked up once per inflated row rather than on every bind.
     */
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

    /**
     * Holds the heading row's title and icon views.
     */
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
