/*
 * Lets a JGit commit walk keep only the commits whose author email or author name passes an
 * AuthorMatcherFilter built from the given expressions.
 */
package net.obnevex.nops.module.gitreview.impl;

import net.obnevex.nops.module.git.AuthorMatcherFilter;

import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.revwalk.filter.RevFilter;

public class AuthorMatcherRevFilter extends RevFilter {

    AuthorMatcherFilter base;

    public AuthorMatcherRevFilter(String[] exprs) {
        base = new AuthorMatcherFilter(exprs);
    }

    @Override
    public boolean include(RevWalk walker, RevCommit commit) {
        PersonIdent ident = commit.getAuthorIdent();
        // Either field matching is enough to keep the commit, and the email is tested first.
        return base.test(ident.getEmailAddress()) || base.test(ident.getName());
    }

    @Override
    public AuthorMatcherRevFilter clone() {
        return this;
    }
}
