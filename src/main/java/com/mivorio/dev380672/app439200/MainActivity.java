/*
 * Shows the names from the documents string array in a RecyclerView, one plain text row each. A
 * tap looks up a class in this package named exactly as the entry, creates it through its
 * no-argument constructor and calls its runIntent(Context) with this activity.
 */
package com.mivorio.dev380672.app439200;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The app's start: lists the bundled documents; tapping one opens it through its Pdf class.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        RecyclerView list = findViewById(R.id.documents);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(new DocumentAdapter(getResources().getStringArray(R.array.documents)));
    }

    void open(String document) {
        try {
            // For an entry E the class loaded is <this package>.E; a missing class, constructor or
            // method, or one that throws, becomes an IllegalStateException on the main thread.
            Object pdf = Class.forName(getClass().getPackage().getName() + "." + document).newInstance();
            pdf.getClass().getMethod("runIntent", Context.class).invoke(pdf, this);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot open " + document, e);
        }
    }

    private class DocumentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final String[] documents;

        DocumentAdapter(String[] documents) {
            this.documents = documents;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View row = LayoutInflater.from(parent.getContext())
                    .inflate(android.R.layout.simple_list_item_1, parent, false);
            // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass wraps the row.
            return new RecyclerView.ViewHolder(row) { };
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            final String document = documents[position];
            ((TextView) holder.itemView).setText(document);
            // Rows are recycled, so the listener is set on every bind to capture the document now
            // at this position.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    open(document);
                }
            });
        }

        @Override
        public int getItemCount() {
            return documents.length;
        }
    }
}
