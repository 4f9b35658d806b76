// 替身(stand-in): 代替厂商的存储接口 FStorageOperations, 只含 taskflow 调用的成员
package com.calnotor.omd.storage;

import java.util.List;
import java.util.Map;

import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

public interface FStorageOperations {
    long count(Query query, String table);

    void insert(Object beanOrList, String table);

    <T> T selectOne(Query query, Class<?> cls, String table);

    Map<String, Object> selectOne(Query query, String table);

    <T> List<T> select(Query query, Class<?> cls, String table);

    List<Map<String, Object>> select(Query query, String table);

    int update(Query query, Update update, String table);

    void delete(Query query, String table);
}
