/*
 * Tells Gson to parse cached JSON as a single FirstTimePlayInDate record.
 */
package com.dravemex.book2.repository.db

import com.google.gson.reflect.TypeToken
import com.dravemex.book2.repository.model.FirstTimePlayInDate

class FirstTimePlayInDateType : TypeToken<FirstTimePlayInDate>()
