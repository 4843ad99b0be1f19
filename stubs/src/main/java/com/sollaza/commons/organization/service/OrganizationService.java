package com.sollaza.commons.organization.service;

import com.sollaza.commons.dbac.CommonDatabaseAccess;
import com.sollaza.commons.exception.DbAccessException;
import com.sollaza.commons.organization.entity.User;
import com.sollaza.commons.organization.exception.OrganizationException;

/**
 * Stand-in for the platform's organization service: reads users from its table t_org_user.
 */
public class OrganizationService {
	private static final OrganizationService singleton = new OrganizationService();

	public static OrganizationService instance() {
		return singleton;
	}

	public User getUserById(long id) throws OrganizationException {
		try {
			User user = CommonDatabaseAccess.instance().getObject("select * from t_org_user where id=?",
					new Object[] { id }, User.class);
			if (user == null) {
				throw new OrganizationException("用户[" + id + "]不存在");
			}
			return user;
		} catch (DbAccessException e) {
			throw new OrganizationException(e.getMessage(), e);
		}
	}
}
