/*
 * A marker interface with no members; RenderView implements it.
 */
package events

interface EventSource
