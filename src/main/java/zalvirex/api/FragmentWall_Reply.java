package zalvirex.api;

import android.os.Bundle;
import android.view.View;

/**
 * Reply composer for a wall post. WallFragment starts it for a result with the post id in the
 * "pid" extra. It is FragmentWall_Newpost's text composer without the photo and lineup buttons:
 * the text post carries the id as parentid, and the answer is handled as for a new post (post_ok
 * finishes with RESULT_OK, bad_words shows the prohibited-words dialog, anything else a toast).
 */
public class FragmentWall_Reply extends FragmentWall_Newpost {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        parentId = getIntent().getStringExtra("pid");

        addPhotoButton.setVisibility(View.GONE);
        lineupButton.setVisibility(View.GONE);
    }
}
