// Stand-in for the GL texture filter library's filter group: runs its filters one after another, no GL.
package com.texfilter;

import java.util.ArrayList;
import java.util.List;

public class TexFilterGroup extends TexFilter {
    private final List<TexFilter> filters;

    public TexFilterGroup(List<TexFilter> filters) {
        this.filters = new ArrayList<TexFilter>(filters);
    }

    @Override
    public void apply(int[] pixels, int width, int height) {
        for (TexFilter filter : filters) {
            if (filter != null) {
                filter.apply(pixels, width, height);
            }
        }
    }
}
