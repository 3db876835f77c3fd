package com.bridalio.vault.quota;

import com.google.common.collect.Lists;
import com.bridalio.appinfrastructure.db.AbstractDao;

import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
class QuotaDao extends AbstractDao {

    Quota findByGuid(String guid) {
        return getSession().get(Quota.class, guid);
    }

    // HQL, not Criteria: a Criteria would join the eager identifiers and repeat a quota once per identifier
    List<Quota> findByGuids(List<String> guids) {
        if (guids == null || guids.isEmpty()) {
            return Lists.newArrayList();
        }
        return getSession().createQuery("from Quota where guid in (:guids)", Quota.class)
                .setParameterList("guids", guids)
                .list();
    }
}
