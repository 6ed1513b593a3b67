package football;

import androidx.appcompat.widget.SearchView;

/** A tab that takes the toolbar's search queries. */
public interface FootballListener extends SearchView.OnQueryTextListener {
}
