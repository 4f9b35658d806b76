// 替身(stand-in): 代替厂商的存储实现 FMybatisTemplate(bean "StorageOperation").
// 把 spring-data-mongodb 的 Query/Update 文档翻译成带绑定参数的 SQL, 经 JdbcTemplate 在应用的 DataSource 上执行
package com.calnotor.omd.storage;

import com.calnotor.ocp.common.entity.AbstractEntityBean;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.bson.Document;
import org.springframework.core.convert.support.DefaultConversionService;
import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

@Component("StorageOperation")
public class FMybatisTemplate implements FStorageOperations {
    private final JdbcTemplate jdbc;

    public FMybatisTemplate(DataSource dataSource) {
        this.jdbc = new JdbcTemplate(dataSource);
    }

    //原厂返回 SqlSessionTemplate, 这里由自身执行 selectList
    public FMybatisTemplate getSqlSessionTemplate() {
        return this;
    }

    public List<Map<String, Object>> selectList(String statement, Object sql) {
        // The statement id is ignored and the parameter's text runs as raw SQL. MyBatis's
        // SqlSessionTemplate.selectList instead looks up the mapped statement by that id and binds
        // the parameter to it.
        return jdbc.queryForList(sql.toString());
    }

    @Override
    public long count(Query query, String table) {
        List<Object> args = new ArrayList<Object>();
        String sql = "select count(*) from " + table + " where " + where(query.getQueryObject(), args);
        return jdbc.queryForObject(sql, Long.class, args.toArray());
    }

    @Override
    public void insert(Object beanOrList, String table) {
        Collection<?> beans = beanOrList instanceof Collection ? (Collection<?>) beanOrList : List.of(beanOrList);
        for (Object bean : beans) {
            List<String> cols = new ArrayList<String>();
            List<Object> args = new ArrayList<Object>();
            for (Field f : columns(bean.getClass())) {
                cols.add(f.getName());
                try {
                    args.add(f.get(bean));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
            String marks = String.join(",", Collections.nCopies(cols.size(), "?"));
            jdbc.update("insert into " + table + " (" + String.join(",", cols) + ") values (" + marks + ")", args.toArray());
        }
    }

    @Override
    public <T> T selectOne(Query query, Class<?> cls, String table) {
        List<T> list = select(query.limit(1), cls, table);
        return list.isEmpty() ? null : list.get(0);
    }

    @Override
    public Map<String, Object> selectOne(Query query, String table) {
        List<Map<String, Object>> list = select(query.limit(1), table);
        return list.isEmpty() ? null : list.get(0);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> List<T> select(Query query, Class<?> cls, String table) {
        List<T> rtn = new ArrayList<T>();
        List<Field> fields = columns(cls);
        for (Map<String, Object> row : select(query, table)) {
            try {
                Object bean = cls.getDeclaredConstructor().newInstance();
                for (Field f : fields) {
                    Object val = row.get(f.getName());
                    if (val != null) {
                        f.set(bean, DefaultConversionService.getSharedInstance().convert(val, f.getType()));
                    }
                }
                rtn.add((T) bean);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return rtn;
    }

    //返回的行以列名为键, 不分大小写
    @Override
    public List<Map<String, Object>> select(Query query, String table) {
        List<Object> args = new ArrayList<Object>();
        Document fields = query.getFieldsObject();
        String sql = "select " + (fields.isEmpty() ? "*" : String.join(",", fields.keySet())) + " from " + table
                + " where " + where(query.getQueryObject(), args);
        List<String> orders = new ArrayList<String>();
        query.getSortObject().forEach((k, v) -> orders.add(k + (Integer.valueOf(-1).equals(v) ? " desc" : " asc")));
        if (!orders.isEmpty()) {
            sql += " order by " + String.join(",", orders);
        }
        if (query.getLimit() > 0) {
            sql += " limit " + query.getLimit();
        }
        return jdbc.queryForList(sql, args.toArray());
    }

    @Override
    public int update(Query query, Update update, String table) {
        List<Object> args = new ArrayList<Object>();
        List<String> sets = new ArrayList<String>();
        // Only $set entries become SQL assignments. Other Update operators such as $inc or $unset
        // are dropped in this stub, whereas MongoDB applies them.
        Document set = (Document) update.getUpdateObject().get("$set");
        set.forEach((k, v) -> {
            sets.add(k + "=?");
            args.add(v);
        });
        return jdbc.update("update " + table + " set " + String.join(",", sets) + " where "
                + where(query.getQueryObject(), args), args.toArray());
    }

    @Override
    public void delete(Query query, String table) {
        List<Object> args = new ArrayList<Object>();
        jdbc.update("delete from " + table + " where " + where(query.getQueryObject(), args), args.toArray());
    }

    //存盘的字段: 非静态且未标记@Transient
    private List<Field> columns(Class<?> cls) {
        StringBuffer sb = new StringBuffer();
        AbstractEntityBean.fetchAllDeclaredField(cls, sb);
        List<Field> rtn = new ArrayList<Field>();
        for (String name : sb.toString().split(",")) {
            Field f = AbstractEntityBean.fetchDeclaredField(cls, name);
            if (f != null && !Modifier.isStatic(f.getModifiers()) && f.getAnnotation(Transient.class) == null) {
                rtn.add(f);
            }
        }
        return rtn;
    }

    //查询文档: 普通值为相等, $ne $lt $lte $gt $gte $in 为比较, $or $and 为组合, 并列的键之间为 and
    private String where(Document doc, List<Object> args) {
        List<String> conds = new ArrayList<String>();
        for (Map.Entry<String, Object> e : doc.entrySet()) {
            String key = e.getKey();
            Object val = e.getValue();
            if (key.equals("$or") || key.equals("$and")) {
                List<String> subs = new ArrayList<String>();
                for (Object sub : (Collection<?>) val) {
                    subs.add(where((Document) sub, args));
                }
                conds.add("(" + String.join(key.equals("$or") ? " or " : " and ", subs) + ")");
            } else if (val instanceof Document) {
                for (Map.Entry<String, Object> op : ((Document) val).entrySet()) {
                    conds.add(compare(key, op.getKey(), op.getValue(), args));
                }
            } else {
                conds.add(key + "=?");
                args.add(val);
            }
        }
        return conds.isEmpty() ? "1=1" : String.join(" and ", conds);
    }

    private String compare(String key, String op, Object val, List<Object> args) {
        if (op.equals("$in")) {
            Collection<?> vals = (Collection<?>) val;
            args.addAll(vals);
            return vals.isEmpty() ? "1=0" : key + " in (" + String.join(",", Collections.nCopies(vals.size(), "?")) + ")";
        }
        args.add(val);
        switch (op) {
            case "$ne":
                return "(" + key + "<>? or " + key + " is null)";
            case "$lt":
                return key + "<?";
            case "$lte":
                return key + "<=?";
            case "$gt":
                return key + ">?";
            case "$gte":
                return key + ">=?";
            default:
                // Operators such as $nin, $exists or $regex throw here, while MongoDB's query
                // language accepts them.
                throw new IllegalArgumentException("不支持的查询操作:" + op);
        }
    }
}
