package com.sollaza.commons.application.service;

import com.sollaza.commons.application.entity.Application;
import com.sollaza.commons.application.exception.ApplicationException;
import com.sollaza.commons.dbac.CommonDatabaseAccess;
import com.sollaza.commons.exception.DbAccessException;

/**
 * Stand-in for the platform's application service: finds an application by its key (null when none).
 */
public class ApplicationService {
	private static final ApplicationService singleton = new ApplicationService();

	public static ApplicationService instance() {
		return singleton;
	}

	public Application getApplicationByKey(String key) throws ApplicationException {
		try {
			return CommonDatabaseAccess.instance().getObject("select * from t_app_application where f_key=?",
					new Object[] { key }, Application.class);
		} catch (DbAccessException e) {
			throw new ApplicationException(e.getMessage(), e);
		}
	}
}
