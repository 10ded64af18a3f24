package com.cylazo.schoolTaillessBird.Models

/**
 * A meaning variant of a test item has the same shape as a reading variant: text, correctAnswer
 * and checked, Parcelable.
 */
typealias Meaning = readingONU
