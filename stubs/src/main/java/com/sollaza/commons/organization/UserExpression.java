package com.sollaza.commons.organization;

import com.sollaza.commons.organization.entity.User;
import com.sollaza.commons.organization.exception.OrganizationException;
import com.sollaza.commons.organization.service.OrganizationService;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the platform's user expressions: a comma-separated list of user ids.
 */
public class UserExpression {
	public static List<User> parseUsers(String expression) throws OrganizationException {
		List<User> users = new ArrayList<User>();
		for (String part : expression == null ? new String[0] : expression.split(",")) {
			if (!part.trim().isEmpty()) {
				try {
					users.add(OrganizationService.instance().getUserById(Long.parseLong(part.trim())));
				} catch (NumberFormatException e) {
					throw new OrganizationException("用户表达式[" + expression + "]无法识别", e);
				}
			}
		}
		return users;
	}
}
