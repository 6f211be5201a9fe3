/*
 * Three outcomes of an approval; an Approval starts at Pending.
 */
package im.moria.app.model

enum class ApprovalStatus { Pending, Approved, Denied }
