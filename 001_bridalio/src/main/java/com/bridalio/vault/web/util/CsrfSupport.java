/*
 * Exposes the current request's CSRF token through the CsrfToken interface. Each call looks it up
 * afresh from the request attribute keyed by the CsrfToken class name, which is where Spring
 * Security's CSRF filter stores it.
 */
package com.bridalio.vault.web.util;

import org.springframework.security.web.csrf.CsrfToken;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

public class CsrfSupport implements CsrfToken {

	static final long serialVersionUID = 1l;

	@Override
	public String getHeaderName() {
		CsrfToken token = csrfToken();
		// When the request carries no token, an empty string is returned rather than null, so
		// callers can render the value unconditionally.
		if (token == null) {
			return "";
		}
		return token.getHeaderName();
	}

	@Override
	public String getParameterName() {
		CsrfToken token = csrfToken();
		if (token == null) {
			return "";
		}
		return token.getParameterName();
	}

	@Override
	public String getToken() {
		CsrfToken token = csrfToken();
		if (token == null) {
			return "";
		}
		return token.getToken();
	}

	private CsrfToken csrfToken() {
		RequestAttributes requestAttributes = RequestContextHolder.getRequestAttributes();
		return (CsrfToken) requestAttributes.getAttribute(CsrfToken.class.getName(), RequestAttributes.SCOPE_REQUEST);
	}

}
