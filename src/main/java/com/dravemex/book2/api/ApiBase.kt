/*
 * Declares an empty open class, with no members, that other classes can extend.
 */
package com.dravemex.book2.api

open class ApiBase
