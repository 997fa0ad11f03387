/*
 * Resolves an article resource for a Task. The local resources table is checked by source first,
 * and on a hit needStore(false) is called before the cached copy is returned. On a miss, the
 * resource comes from LezhiBookmarkServices.
 */
package com.wellalin.lezhi.http;

import com.wellalin.lezhi.bean.Resource;
import com.wellalin.lezhi.business.LezhiBookmarkServices;
import com.wellalin.lezhi.db.ResourceDao;

public class ArticleResourceTask extends Task<Resource> {

    public ArticleResourceTask(String resourceId) {
        super(resourceId);
    }

    @Override
    public Resource execute() {
        Resource resource = ResourceDao.instance().getResourceBySource(getSource());
        if (resource != null) {
            needStore(false); // 本地已经有缓存
        } else {
            resource = LezhiBookmarkServices.getInstance().retrieveMessageResource(getSource());
        }
        
        return resource;
    }

}
