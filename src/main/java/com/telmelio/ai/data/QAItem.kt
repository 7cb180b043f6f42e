/*
 * ObjectBox entity pairing a question with standardAnswer and llmAnswer; questionKey is indexed,
 * and ObjectBox assigns an id on put when it is 0.
 */
package com.telmelio.ai.data

import io.objectbox.annotation.Entity
import io.objectbox.annotation.Id
import io.objectbox.annotation.Index

@Entity
data class QAItem(
  @Id var id: Long = 0,
  @Index var questionKey: String = "",
  var question: String = "",
  var standardAnswer: String = "",
  var llmAnswer: String = "",
  var category: String = "",
  var type: String = "",
)
