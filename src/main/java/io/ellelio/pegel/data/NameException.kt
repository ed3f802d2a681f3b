/*
 * Carries a NameError; the exception message is the constant's name, such as DUPLICATE.
 */
package io.ellelio.pegel.data

class NameException(val error: NameError) : Exception(error.name)
