/*
 * An empty subtype of JsonType that adds no fields or behavior of its own.
 */
package com.sysato.service.types;

public class AppSuggestions extends JsonType
{
}
