// 替身(stand-in): 代替厂商的 StorageUtils, 由 bean 生成 Update, 由 JSON 条件生成 Query
package com.calnotor.ocp.common.util;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.AbstractEntityBean;

import java.lang.reflect.Field;
import java.util.Set;

import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

public class StorageUtils {

    public static Update createUpdateFormBean(Object bean, Set<String> cols) throws IllegalArgumentException, IllegalAccessException {
        Update update = new Update();
        for (String col : cols) {
            Field f = AbstractEntityBean.fetchDeclaredField(bean.getClass(), col.trim());
            if (f == null) {
                throw new IllegalArgumentException(col);
            }
            update.set(f.getName(), f.get(bean));
        }
        return update;
    }

    public static Query createQueryFormJson(JSONObject cond, Class<?> cls) {
        Criteria criteria = new Criteria();
        for (String key : cond.keySet()) {
            if (AbstractEntityBean.fetchDeclaredField(cls, key) != null) {
                criteria.and(key).is(cond.get(key));
            }
        }
        return new Query(criteria);
    }
}
