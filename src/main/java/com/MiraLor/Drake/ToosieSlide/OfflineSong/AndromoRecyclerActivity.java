/*
 * Builds a launcher grid. onCreate inflates the dashboard layout and gives its RecyclerView a
 * column layout whose column count comes from an integer resource. An inner adapter then fills the
 * grid, pairing activity names with dashboard titles by index, so a tapped button starts the
 * activity at the same position.
 */
package com.MiraLor.Drake.ToosieSlide.OfflineSong;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Button;

/**
 * The dashboard screen: a grid with one button per activity of getActivityNames(), and below it
 * the contentAdLayout that DashboardActivity hands to the ad loader.
 */
public abstract class AndromoRecyclerActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dashboard_activity);

        RecyclerView grid = findViewById(R.id.dashboard_grid);
        grid.setLayoutManager(new ColumnGridLayoutManager(this,
                getResources().getInteger(R.integer.dashboard_column_count)));
        // Titles are looked up by the names' positions, so the titles array needs at least as many
        // entries as the names array; with a shorter one, binding the missing row throws.
        grid.setAdapter(new ButtonAdapter(getActivityNames(),
                getResources().getStringArray(R.array.dashboard_titles)));
    }

    /** Class names relative to the package, e.g. "Main" for "<package>.Main". */
    protected String[] getActivityNames() {
        return getResources().getStringArray(R.array.dashboard_activity_names);
    }

    private final class ButtonAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final String[] names;
        private final String[] titles;

        ButtonAdapter(String[] names, String[] titles) {
            this.names = names;
            this.titles = titles;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // ViewHolder is abstract, hence the empty anonymous subclass. The inflated root must
            // be a Button, since onBindViewHolder casts it.
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.dashboard_button, parent, false)) { };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final String name = names[position];
            Button button = (Button) holder.itemView;
            button.setText(titles[position]);
            // Each click builds a new explicit Intent; a name with no matching activity makes
            // startActivity throw.
            button.setOnClickListener(v -> startActivity(
                    new Intent().setClassName(v.getContext(), getPackageName() + "." + name)));
        }

        @Override
        public int getItemCount() {
            return names.length;
        }
    }
}
