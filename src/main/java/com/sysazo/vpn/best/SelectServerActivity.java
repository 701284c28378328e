/*
 * Lists VPN servers from ServerRepository in a RecyclerView, with a search box that swaps in a
 * filtered list and a shimmer view shown while loading. When no servers are cached, it fetches
 * them on a background thread and builds the list on the main thread once the fetch reports back.
 * Leaving through the back key or the back button sets result 22.
 */
package com.sysazo.vpn.best;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.sysazo.vpn.best.view.SearchView;

import de.blinkt.openvpn.ServerRepository;
import de.blinkt.openvpn.VpnServer;
import de.blinkt.openvpn.p;
import de.blinkt.openvpn.callback.ConfigCallback;
import de.alrolin.best.ServerListAdapter;

import java.util.List;

public class SelectServerActivity extends Activity {
    SearchView searchView;
    ImageView backButton;
    RecyclerView serverList;
    ShimmerFrameLayout loadingView;

    ServerListAdapter adapter;
    ServerListAdapter searchAdapter;
    /**
     * Holds whichever list is on screen: the full list after loadServers, or the search results
     * after onSearch.
     */
    List<VpnServer> servers;

    public void loadServers() {
        // Builds a new adapter over the full list on every call, so clearing a search restores the
        // complete list.
        servers = ServerRepository.getServers(getApplicationContext());
        adapter = new ServerListAdapter(this, servers);
        serverList.setAdapter(adapter);
        loadingView.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        setResult(22);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_server_selection);
        searchView = findViewById(R.id.global_search);
        backButton = findViewById(R.id.back_button);
        loadingView = findViewById(R.id.loading);
        searchView.setSearchCallback(new SearchView.SearchCallback() {
            @Override
            public void onClear() {
                loadServers();
            }

            @Override
            public void onSearch(String query) {
                servers = ServerRepository.searchServers(getApplicationContext(), query);
                // Search results get their own adapter, and the full-list adapter is left
                // unchanged.
                searchAdapter = new ServerListAdapter(SelectServerActivity.this, servers);
                serverList.setAdapter(searchAdapter);
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(22);
                finish();
            }
        });
        // serverList must be looked up before loadServers runs below, because that method sets its
        // adapter.
        serverList = findViewById(R.id.server_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        serverList.setLayoutManager(layoutManager);
        if (ServerRepository.hasCachedServers(getApplicationContext())) {
            loadingView.setVisibility(View.GONE);
            loadServers();
        } else {
            loadingView.setVisibility(View.VISIBLE);
            new Thread(new Runnable() {
                public void run() {
                    ServerRepository.fetchServers(getApplicationContext(), new ConfigCallback() {
                        public void onSuccess() {
                            // runOnUiThread moves the view updates onto the main thread, whichever
                            // thread the callback arrives on.
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    loadServers();
                                }
                            });
                        }

                        public void onFailure(final String error) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    // On failure the loading view is hidden and no adapter is set,
                                    // so the list stays empty.
                                    loadingView.setVisibility(View.GONE);
                                    p.c(getApplicationContext(), error);
                                }
                            });
                        }
                    });
                }
            })
                    .start();
        }
    }
}
