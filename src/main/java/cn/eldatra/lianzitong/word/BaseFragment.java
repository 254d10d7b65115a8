package cn.eldatra.lianzitong.word;

import androidx.fragment.app.Fragment;

/**
 * Base of the list fragments.
 */
public class BaseFragment extends Fragment {
}
