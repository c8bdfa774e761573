/*
 * Turns the text printed by a cvs log command for one file into a LogInfo model in a single
 * forward pass over its lines. A header phase records symbolic names, the keyword substitution
 * mode and the revision counts. The first separator line switches to a revision phase, which
 * builds RevisionItem objects and pairs the branch tags recorded in the header with the revisions
 * that list those branches. A date that cannot be parsed makes the whole result null, and main
 * parses the files named on the command line and prints the results.
 */
package org.bratenex.rose.ccvs.parser;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IStatus;
import org.bratenex.rose.ccvs.CCVSPlugin;
import org.bratenex.rose.ccvs.model.BranchItem;
import org.bratenex.rose.ccvs.model.LogInfo;
import org.bratenex.rose.ccvs.model.RevisionItem;
import org.bratenex.rose.ccvs.model.TagItem;
import org.bratenex.util.FileUtils;

public class DefaultLogParser implements ILogParser {

	/**
	 * is set for versions like 1.11
	 */
	private static final String CVS_DATE_1_11 =
		"[0-9]+/[0-9]+/[0-9]+ [0-9]+:[0-9]+:[0-9]+";

	/**
	 * is set for versions like 1.12
	 */
	private static final String CVS_DATE_1_12 =
		"[0-9]+-[0-9]+\\-[0-9]+ [0-9]+:[0-9]+:[0-9]+ [ +-]?[0-9]+";

	/**
	 * is set for versions like 1.11, 1.12
	 */
	private static final String CVS_DATE = "(" + CVS_DATE_1_11 + "|"
			+ CVS_DATE_1_12 + ")";

	private static final Pattern CVS_SYMBOLIC_NAMES = Pattern
			.compile("symbolic names:");

	/**
	 * Matches a whole symbolic-name line: one leading whitespace character, a name up to the
	 * colon, then a dotted revision number with at least two parts.
	 */
	private static final Pattern CVS_TAG = Pattern.compile("\\s([^:]+): "
			+ "([0-9\\.]+\\.[0-9]+)");

	private static final Pattern CVS_KEYWORD_SUBST = Pattern
			.compile("keyword substitution: (.*)");

	private static final Pattern CVS_TOTAL_REVISIONS = Pattern.compile(
			"total revisions: ([0-9]+);\\sselected revisions: ([0-9]+)");

	private static final Pattern CVS_DESCRIPTION = Pattern
			.compile("description:");

	/**
	 * Matches only whole lines of exactly 28 dashes or 77 equals signs.
	 */
	private static final Pattern CVS_SEPARATOR = Pattern
			.compile("-{28}|={77}");

	private static final Pattern CVS_REVISION_LINE = Pattern
			.compile("revision ([0-9\\.]+\\.[0-9]+)(\\slocked by: .+;)?");

	private static final Pattern CVS_BRANCHES = Pattern
			.compile("branches:  (.+)");

	/**
	 * Group 1 is the date, 2 the author and 3 the state, while 6 and 7 are the added and removed
	 * line counts; groups 4 and 5 only wrap the optional lines part, and the trailing wildcard
	 * accepts any further fields.
	 */
	private static final Pattern CVS_STATUS_LINE = Pattern
			.compile("date: " + CVS_DATE + ";  author: ([^;]+);  state: "
					+ "([^;]+);(  lines:( \\+([0-9]+) -([0-9]+))?)?.*");

	/**
	 * {@inheritDoc}
	 */
	public LogInfo getLogInfo(final String fileName, final String output) {
		// The slash-separated UTC format is tried first, and the zoned dash-separated format is
		// the fallback for the second date style.
		DateFormat dateFormat = new SimpleDateFormat(
				"yyyy/MM/dd HH:mm:ss");
		// cvs 1.11 prints its dates in UTC.
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		DateFormat dateFormatWithZone = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss Z");

		String lineSeparator = System.getProperty("line.separator");
		LogInfo logInfo = new LogInfo(fileName);

		try {
			RevisionItem revision = new RevisionItem();
			StringBuffer message = new StringBuffer();

			boolean matchRevisions = false;
			HashMap branchTags = new HashMap();
			int lineitem = 0;
			boolean matchTags = false;

			// Messages are rebuilt below with this same separator.
			String[] lines = output.split(lineSeparator);

			for (int i = 0; i < lines.length; i++) {
				String line = lines[i];
				// The next line decides whether a separator really ends a revision.
				String lookahead = (i < lines.length - 1) ? lines[i + 1]
						: null;

				if (matchRevisions) {
					Matcher mSep = CVS_SEPARATOR.matcher(line);
					Matcher mRev = CVS_REVISION_LINE.matcher(line);
					Matcher mStatus = CVS_STATUS_LINE.matcher(line);
					Matcher mBranches = CVS_BRANCHES.matcher(line);

					// A separator closes the current revision only when the next line is a
					// revision line or there is no next line; otherwise it is a row of dashes
					// inside the message text.
					if (mSep.matches()) {
						// Revision end?

						if ((lookahead == null)
								|| Pattern.matches(CVS_REVISION_LINE
										.pattern(), lookahead)) {
							// Positions count from 1 in the order revisions appear in the output.
							lineitem++;
							revision.setMessage(message.toString());
							revision.setPosition(lineitem); // position
							// beginning at 1
							logInfo.addRevision(revision);
							// New objects are needed so that the revision just added is not
							// changed by later lines.
							revision = new RevisionItem();
							message = new StringBuffer();
						} else {
							// Revision message was a row of dashes.
							if (message != null) {
								message.append(line + lineSeparator);
							}
						}
					} else if (mRev.matches()) {
						// revision number?
						if (revision.getRevision() == null) {
							revision.setRevision(mRev.group(1));
						} else {
							message.append(line + lineSeparator);
						}
					} else if (mStatus.matches()) {
						// status line?

						Date timestamp = null;
						try {
							timestamp = dateFormat.parse(mStatus.group(1));
						} catch (ParseException pe) {
							// A ParseException from this second attempt leaves the loop and ends
							// in the outer catch, which returns null.
							timestamp = dateFormatWithZone.parse(mStatus
									.group(1));
						}
						revision.setDate(timestamp);
						revision.setAuthor(mStatus.group(2));
						revision.setState(mStatus.group(3));

						if (mStatus.group(6) != null
								&& mStatus.group(7) != null) {
							// For "lines: +5 -3" this stores 5 added and -3 removed, so removed
							// counts are kept negative.
							revision.setPlusLines(Integer.parseInt(mStatus
									.group(6)));
							revision.setMinusLines(
									-Integer.parseInt(mStatus.group(7)));
						} else {
							// status line does not contain line change counts
							revision.setPlusLines(0);
							revision.setMinusLines(0);
						}
					} else if (mBranches.matches()) {
						// A line such as "branches:  1.2.2;  1.2.4;" yields the prefixes 1.2.2 and
						// 1.2.4; each one is looked up among the branch tags collected in the
						// header.
						StringTokenizer st = new StringTokenizer(
								mBranches.group(1), "; ");

						while (st.hasMoreTokens()) {
							String prefix = st.nextToken();
							TagItem tag = (TagItem) branchTags.get(prefix);

							if (tag != null) {
								// The current revision number is already set here because the
								// revision line comes before the branches line, so the branch
								// records the revision it starts from.
								BranchItem branch = new BranchItem(
										tag.getTagName(), prefix,
										tag.getRevision(), revision
												.getRevision());

								logInfo.addBranch(branch);
							} else {
								// No warning is logged for the 1.1.1 branch when it has no tag.
								if(!"1.1.1".equals(prefix)){
									CCVSPlugin.logWarning("WARNING: Found no tag "
											+ "for branch " + prefix, null);
								}
							}
						}
					} else {
						// some revision message
						message.append(line + lineSeparator);
					}
				} else {
					Matcher mSep = CVS_SEPARATOR.matcher(line);
					Matcher mSymbolic = CVS_SYMBOLIC_NAMES.matcher(line);
					Matcher mTag = CVS_TAG.matcher(line);
					Matcher mExpand = CVS_KEYWORD_SUBST.matcher(line);
					Matcher mTotal = CVS_TOTAL_REVISIONS.matcher(line);
					Matcher mDescription = CVS_DESCRIPTION.matcher(line);

					// Tag lines count only between the "symbolic names:" line and the keyword
					// substitution line.
					if (matchTags && mTag.matches()) {
						String tagName = mTag.group(1);

						String tagRevision = mTag.group(2);

						TagItem tag = new TagItem(tagName, tagRevision);

						// tag or branch?
						if (tagRevision.indexOf(".0.") < 0) {
							logInfo.addTag(tag);
						} else {
							String branchPrefix = tagRevision.replaceFirst(
									"\\.0\\.", "\\.");
							branchTags.put(branchPrefix, tag);
						}
					} else if (mSymbolic.matches()) {
						matchTags = true;
					} else if (mExpand.matches()) {
						logInfo.setKeywordExpansion(mExpand.group(1));
						matchTags = false; // symbolic tags definitely done
					} else if (mTotal.matches()) {
						logInfo.setTotalRevisions(Integer.parseInt(mTotal
								.group(1)));
						logInfo.setSelectedRevisions(Integer.parseInt(mTotal
								.group(2)));
					} else if (!mDescription.matches()) {
						if (mSep.matches()) {
							matchRevisions = true;
						}
					}
				}
			}

			// no revision found?
			if (!matchRevisions) {
				CCVSPlugin.logWarning("WARNING: Found no revisions for "
						+ fileName, null);
			}
		} catch (ParseException pe) {
			CCVSPlugin
					.logWarning("WARNING: Failed to parse dates for "
							+ fileName, null);
			CCVSPlugin.logException(pe, IStatus.WARNING);
			return null;
		}

		return logInfo;
	}

	/**
	 * Each argument is read as a UTF-8 file, and the string form of its LogInfo, which can be
	 * null, is printed; an IOException for one file is printed and the loop moves on to the next.
	 */
	public static void main(final String[] args) {
		ILogParser logParser = new DefaultLogParser();
		for (int i = 0; i < args.length; i++) {
			try {
				String content = FileUtils.readFileToString(args[i], "UTF-8");
				System.out.println(logParser.getLogInfo(args[i],
						content));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

}
