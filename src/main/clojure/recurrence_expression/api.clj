(ns recurrence-expression.api
  "The functions behind com.evrivan.RecurrenceExpression: the next times, after a base time, that
  a recurrence expression names. The expression language is described in the README."
  (:require [clojure.data.json :as json]
            [clojure.string :as str])
  (:import [org.joda.time DateTime LocalDate LocalDateTime LocalTime]))

;; Each key: its rank (largest first) and its lowest and highest value; the year has no bounds.
(def ^:private units
  {"year" [0] "month" [1 1 12] "day" [2 1 31] "dayOfWeek" [2 1 7]
   "hour" [3 0 23] "minute" [4 0 59] "second" [5 0 59]})

(defn- rules
  "The values each key matches, as sorted sets; nil for a year that matches any value."
  [expr]
  (let [given (filter #(some? (get expr %)) (keys units))
        top (apply min 6 (map (comp first units) given))]
    (into {} (for [[k [rank lo hi]] units
                   :let [v (get expr k)]]
               [k (cond (some? v) (into (sorted-set) (map long (if (number? v) [v] v)))
                        (or (<= rank top) (= k "dayOfWeek") (and (= k "day") (some? (get expr "dayOfWeek"))))
                        (when hi (apply sorted-set (range lo (inc hi))))
                        :else (sorted-set lo))]))))

(defn- time-of-day
  "The first [hour minute second] that the rules match at or after h0:m0:s0, or nil."
  [{:strs [hour minute second]} h0 m0 s0]
  (first (for [h hour :when (>= h h0)
               m minute :when (or (> h h0) (>= m m0))
               s second :when (or (> h h0) (> m m0) (>= s s0))]
           [h m s])))

(defn- next-local
  "The first local time after `after` that the rules match, searching 400 years; nil if none."
  [{:strs [year month day dayOfWeek] :as rules} ^LocalDateTime after]
  (let [from (.plusSeconds after 1)
        end (.plusYears (.toLocalDate from) 400)]
    (loop [^LocalDate d (.toLocalDate from)
           [h m s] [(.getHourOfDay from) (.getMinuteOfHour from) (.getSecondOfMinute from)]]
      (when-not (.isAfter d end)
        (cond
          (and year (not (contains? year (.getYear d))))
          (when-let [y (first (subseq year > (.getYear d)))]
            (recur (LocalDate. (int y) 1 1) [0 0 0]))

          (not (contains? month (.getMonthOfYear d)))
          (recur (.plusMonths (.withDayOfMonth d 1) 1) [0 0 0])

          :else
          (if-let [[h m s] (and (contains? day (.getDayOfMonth d))
                                (contains? dayOfWeek (.getDayOfWeek d))
                                (time-of-day rules h m s))]
            (.toLocalDateTime d (LocalTime. (int h) (int m) (int s)))
            (recur (.plusDays d 1) [0 0 0])))))))

(defn- next-match
  "The first instant after `after`, in its zone, whose wall clock the rules match; nil if none.
  A local time in a gap of the zone is skipped; one that comes twice takes the later offset only
  when the earlier one is not after `after`."
  [rules ^DateTime after]
  (let [zone (.getZone after)]
    (loop [t (.toLocalDateTime after)]
      (when-let [^LocalDateTime t (next-local rules t)]
        (or (when-not (.isLocalDateTimeGap zone t)
              (let [dt (.toDateTime t zone)]
                (first (filter #(.isAfter ^DateTime % after) [dt (.withLaterOffsetAtOverlap dt)]))))
            (recur t))))))

(defn- matches [rules after]
  (lazy-seq (when-let [t (next-match rules after)]
              (cons t (matches rules t)))))

(defn- times
  "The times after `base` that the expression holds, in order: its matches and `include`, less
  `exclude`."
  [^DateTime base expr & [^DateTime exclude ^DateTime include]]
  (let [found (matches (rules expr) base)
        extra (when (and include (.isAfter include base)) (.withZone include (.getZone base)))
        [before after] (split-with #(and extra (.isBefore ^DateTime % extra)) found)]
    (remove #(and exclude (.isEqual ^DateTime % exclude))
            (concat before
                    (when extra [extra])
                    (drop-while #(and extra (.isEqual ^DateTime % extra)) after)))))

(defn method-fromJSON [json]
  (json/read-str (str/trim json) :extra-data-fn json/on-extra-throw))

(defn method-nextTimeA [base expr & more]
  (first (apply times base expr more)))

(defn method-nextTime [base json & more]
  (apply method-nextTimeA base (method-fromJSON json) more))

(defn method-nextNTimesA [base expr num-times & more]
  (vec (take num-times (apply times base expr more))))

(defn method-nextNTimes [base json num-times & more]
  (apply method-nextNTimesA base (method-fromJSON json) num-times more))
