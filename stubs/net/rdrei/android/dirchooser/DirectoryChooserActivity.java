// Stand-in for net.rdrei.android.dirchooser.DirectoryChooserActivity (the served library is built on the old support
// library): lists the configured initial directory and its sub-folders and returns the one the user taps.
package net.rdrei.android.dirchooser;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DirectoryChooserActivity extends AppCompatActivity {

    public static final String EXTRA_CONFIG = "config";
    public static final String RESULT_SELECTED_DIR = "selected_dir";
    public static final int RESULT_CODE_DIR_SELECTED = Activity.RESULT_FIRST_USER;

    /** The choices: the initial directory first, then its sub-folders by name. */
    private final List<File> directories = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DirectoryChooserConfig config = getIntent().getParcelableExtra(EXTRA_CONFIG);
        File initial = new File(config.initialDirectory);
        setTitle(initial.getName());
        directories.add(initial);
        File[] children = initial.listFiles(f -> f.isDirectory() && (config.allowReadOnlyDirectory || f.canWrite()));
        if (children != null) {
            Arrays.sort(children);
            directories.addAll(Arrays.asList(children));
        }
        List<String> names = new ArrayList<>();
        names.add(".");
        for (int i = 1; i < directories.size(); i++) {
            names.add(directories.get(i).getName());
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        // A tap returns that folder at once; the library's chooser instead lets the user browse
        // into folders and confirm the choice with a button.
        list.setOnItemClickListener((parent, view, position, id) -> {
            Intent result = new Intent();
            result.putExtra(RESULT_SELECTED_DIR, directories.get(position).getAbsolutePath());
            setResult(RESULT_CODE_DIR_SELECTED, result);
            finish();
        });
        setContentView(list);
    }
}
